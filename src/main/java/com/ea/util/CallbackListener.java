package com.ea.util;

/**
 * Log casts the return value to String for information queries and to Boolean for typed commands.
 */
public interface CallbackListener {
    
    /**
     * @param ctrid 回调类型
     * @param data 回调数据
     * @param hostRef 调用方的引用
     */
    public Object callback(int ctrid, Object data, Object hostRef);
}
