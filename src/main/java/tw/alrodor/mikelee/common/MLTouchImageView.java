package tw.alrodor.mikelee.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view of the note editor (dialog_noteeditor).
 */
public class MLTouchImageView extends AppCompatImageView {

    public MLTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
