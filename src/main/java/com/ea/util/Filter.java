/*
 * Declares one method that takes any object and returns an int.
 */
package com.ea.util;

/**
 * 数据过滤接口
 */
public interface Filter {
    
    public int accept(Object e);
}
