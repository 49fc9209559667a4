/*
 * Hosts the pay page: it sets itself as the SDK's shared context and forwards its resume, pause
 * and destroy to the TopBottomFrameLayout that holds the server's pay types.
 */
package cn.uc.paysdk.core.result;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.uc.paysdk.config.PayConfig;
import cn.uc.paysdk.core.result.view.TopBottomFrameLayout;
import cn.uc.paysdk.lib.config.ConfigStore;

/**
 * The pay page: the pay types of the server's config in a TopBottomFrameLayout.
 */
public class PayActivity extends Activity {
    private TopBottomFrameLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that SDK code reading PayConfig.context, such as OrderDb and OrderQuerier,
        // uses this Activity.
        PayConfig.context = this;
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        layout = new TopBottomFrameLayout(this, ConfigStore.payTypes);
        root.addView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        layout.refresh();
    }

    @Override
    protected void onPause() {
        // The layout is paused before the Activity's own pause and released before its destroy, so
        // it acts while the Activity is still in its current state.
        layout.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        layout.release();
        super.onDestroy();
    }
}
