/*
 * Holds the fixed ARGB colours, the logo asset name and the default bottom text shared by the pay
 * page's views. Colours come in normal and pressed pairs for selectors, as PanelView.addButton
 * uses confirmColor and confirmPressedColor.
 */
package cn.uc.paysdk.core.result.view;

import cn.uc.paysdk.lib.loaders.ResourceLoader;

/**
 * The colours and images of the pay page.
 */
public class ButtonStyle {
    public static final int buttonNormal = 0xff2e8ae6;
    public static final int buttonPressed = 0xff1f6bb8;
    public static final int confirmColor = 0xfffe7a06;
    public static final int confirmPressedColor = 0xffc95f00;
    public static final int primaryColor = 0xff2e8ae6;
    public static final int primaryPressedColor = 0xff1f6bb8;
    public static final int borderColor = 0xffcccccc;
    public static final int borderPressedColor = 0xffe9e9e9;
    public static final int spinnerColor = 0xff2e8ae6;
    public static final String logoAsset = "cn.uc.paysdk.logo.png";
    /**
     * Looked up once, when the class is first initialised, and not again afterwards.
     */
    public static final String defaultBottomText = ResourceLoader.getString("ButtonStyle.defaultBottomText");
}
