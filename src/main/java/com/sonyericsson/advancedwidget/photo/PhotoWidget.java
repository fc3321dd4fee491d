/*
 * Subclasses WidgetTestActivity without adding any members, so it behaves exactly as that class.
 */
package com.sonyericsson.advancedwidget.photo;

import com.sonyericsson.advancedwidget.framework.WidgetTestActivity;

public class PhotoWidget extends WidgetTestActivity {

}
