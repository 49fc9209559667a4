package cn.uc.paysdk.core.result.view;

/**
 * A view of the pay page that follows its Activity: refresh on resume, pause on pause, release on
 * destroy.
 */
public interface LifecycleView {
    void release();

    void refresh();

    void pause();
}
