/*
 * Mail record for the UI: the "smes" key joins sender, send time and body into one
 * "<br/>"-separated string, and keys itm0 to itm3 return a copy of the attachment at that position
 * in the "pack" group. A position past the end of the list gives null.
 */
package com.ea.product.module;

import com.ea.util.structure.LinkedList;
import com.ea.util.structure.LinkedListItem;

/**
 * 邮箱
 * 
 * 
 */
public class Mail extends Module {
	public Object getUserDefinedValue(String property) {
		if ("smes".equals(property)) {
			// 方便主界面使用的xml标签
			// 组合发送人到显示等信息
			StringBuffer sb = new StringBuffer();
			sb.append("Người gửi::").append(getString("from")).append("<br/>");
			sb.append("Thời gian gửi::").append(getString("time")).append("<br/>");
			sb.append(getString("desc"));
			return sb.toString();
		} else if ("itm0".equals(property)) {
			return getBagByIndex(0);
		} else if ("itm1".equals(property)) {
			return getBagByIndex(1);
		} else if ("itm2".equals(property)) {
			return getBagByIndex(2);
		} else if ("itm3".equals(property)) {
			return getBagByIndex(3);
		}
		return super.getUserDefinedValue(property);
	}

	/**
	 * Counts entries from 0, so index 2 returns a clone of the third entry; each entry is cast to
	 * Itemz, so the group must hold only Itemz.
	 */
	private Module getBagByIndex(int index) {
		LinkedList list = getpacks();
		int cont = 0;
		for (LinkedListItem item = list.getFirst(); item != null; item = item.getNext()) {
			if (cont == index) {
				return ((Itemz) item).clone(null);
			}
			cont++;
		}
		return null;
	}

	public LinkedList getpacks() {
		// The "pack" tag must hold a Group, or the cast fails.
		return ((Group) getModule("pack")).getModules();
	}

	public Module clone(Module target) {
		Module module = target;
		// A new Mail is created so the copy keeps these property keys; Module.clone copies the
		// data.
		if (module == null) {
			module = new Mail();
		}
		return super.clone(module);
	}
}
