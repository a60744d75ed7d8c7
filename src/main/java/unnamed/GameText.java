/*
 * Holds shared text resources: a small system font with its cached height, two fixed multi-line
 * info texts, a 100-slot message table and 25 empty strings.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class GameText {
    public static final Font font;
    public static final int fontHeight;
    public static final String[] infoTexts;
    public static String[] messages;
    public static final String[] blankLines;

    static {
        // Font.getFont(0, 0, 8) is the system face, plain style, small size.
        fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
        infoTexts = new String[]{"游戏简介 \n大圣娶妻是根据电影版大话西游改编而来的半卡通型搞笑风格游戏，根据电影情节的发展，讲述了孙悟空的前世-至尊宝-与白晶晶、紫霞之间的爱恨情仇的故事。游戏对白幽默搞笑，故事情节动人心弦，让玩家从游戏中感受到一种发自内心的感动，重现当年电影给我们带来的震撼。\n- 操作方法 -\n移动及菜单选择：\n 方向键 或 2,4,6,8\n\n游戏菜单及取消：\n 右软键\n\n确定：\n 数字5键或左软键或确定键\n\n对话和攻击敌人：\n数字5键或确定键", "游戏名称：\n大圣娶妻\n公司名称：\n示例游戏工作室\n公司网址：\nwww.studio.example\n客服电话：\n000-0000-0001,000-0000-0002,000-0000-0003\n客服E-mail：\nsupport@studio.example\n版本号：1.0.0"};
        // All 100 slots start null.
        messages = new String[100];
        blankLines = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    }
}
