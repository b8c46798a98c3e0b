// Stand-in for the Facebook SDK's like button (see FacebookSdk.java): a view that keeps and shows
// the object it is bound to.
package com.facebook.share.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LikeView extends TextView {

    public enum ObjectType { PAGE }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        // Shows the id as text and ignores objectType, unlike the SDK's like button.
        setText(objectId);
    }
}
