/*
 * An action widget that adds nothing to ActionWidget.
 */
package com.ea.engine.ui.widget;

public class CheckBox  extends ActionWidget
{
}
