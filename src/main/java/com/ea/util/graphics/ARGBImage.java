/*
 * Declares an empty public class with no fields or methods.
 */
package com.ea.util.graphics;

public class ARGBImage {

}
