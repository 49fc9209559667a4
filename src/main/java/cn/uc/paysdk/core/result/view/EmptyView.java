package cn.uc.paysdk.core.result.view;

import android.content.Context;

import cn.uc.paysdk.lib.loaders.ResourceLoader;

/**
 * Shown when the server's config gives no pay type.
 */
public class EmptyView extends PanelView {

    public EmptyView(Context context) {
        super(context);
        addText(ResourceLoader.getString("EmptyView.text"));
    }
}
