/*
 * A floating tips panel that inflates its layout into itself on construction; setup must be called
 * afterwards, because it looks up views from that layout. Type 0 shows the restart-game text, and
 * any other type shows the restart-installer text. Confirm passes the package name and type to the
 * listener's execute, and close calls cancel, so the listener must be non-null by the time of the
 * first click.
 */
package overlay;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorretra.tools.R;
import com.lorretra.tools.listener.ScriptExecuteListener;

/**
 * 脚本提示悬浮窗：提示重启游戏(0)或安装器(1)
 */
public class ScriptTipsView extends LinearLayout {

    public ScriptTipsView(Context context) {
        super(context);
        inflate(context, R.layout.script_tips_layout, this);
    }

    public void setup(final String packageName, final int type, final ScriptExecuteListener listener) {
        TextView tipsTextView = findViewById(R.id.tipsTextView);
        tipsTextView.setText(type == 0 ? R.string.script_tips_restart_game : R.string.script_tips_restart_installer);
        findViewById(R.id.confirmTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.execute(packageName, type);
            }
        });
        findViewById(R.id.closeImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancel();
            }
        });
    }
}
