package lljh.view;

/**
 * 左侧工具栏弹出面板的公共基类
 * 每个面板自己负责显示、隐藏、切换以及更新工具栏按钮图标
 */
public abstract class MyCommonView {

    /**
     * 显示面板
     */
    public abstract void show();

    /**
     * 隐藏面板
     */
    public abstract void hide();

    /**
     * 切换面板的显示状态
     */
    public abstract void toggle();

    /**
     * 设置工具栏按钮图标
     *
     * @param iconName 图标名称（/images/ 下的 png 文件名，不含扩展名）
     */
    public abstract void setToolIcon(String iconName);
}
