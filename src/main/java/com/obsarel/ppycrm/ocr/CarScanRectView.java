/*
 * Draws a dimmed overlay around a scan window and blue corner marks at the window's corners. The
 * window's position depends on the orientation flag. setIsVertical changes the flag and asks for a
 * redraw. onDraw also records the height of the strip below the window, so getBottomHeight returns
 * 0 until the first draw.
 */
package com.obsarel.ppycrm.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obsarel.ppycrm.R;

public class CarScanRectView extends View {
    private Paint paintCorner;			// 在预览框外围绘制半透明颜色。
    private Paint paintCorner2;         // 较深的半透明颜色（未使用）。
    private Paint paintLine;			// 绘制预览框的四个角落。
    private Rect rectTop;				// 预览框顶部
    private Rect rectBottom;			// 预览框底部
    private Rect rectLeft;				// 预览框左侧
    private Rect rectRight;			    // 预览框右侧
    private boolean isVerticalScreen = true; // 横竖屏。
    private int bottomHeight;			// 预览框底部的高度。
    private int lineWidth;              // 预览框四个角的粗细。
    private int lineLength;             // 预览框四个角的长度尺寸。

    public CarScanRectView(Context context) {
        this(context, null);
    }

    public CarScanRectView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }
    public CarScanRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Resource dimensions come back in pixels and are truncated to int.
        this.lineLength = (int) getResources().getDimension(R.dimen.camera_rect_line_length);
        this.lineWidth = (int) getResources().getDimension(R.dimen.camera_rect_lint_width);

        // 预览框四个角的样式
        paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLine.setColor(Color.parseColor("#1890FF"));
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(lineWidth);

        // 预览框周边半透明颜色。
        paintCorner = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCorner.setColor(Color.parseColor("#66000000"));

        // 较深的半透明颜色。
        paintCorner2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCorner2.setColor(Color.parseColor("#99000000"));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制预览框
        int width = getWidth();
        int height = getHeight();
        int marginLeft, marginRight; 		// 左右边距
        int marginTop, marginBottom;		// 上下边距

        // In portrait, marginTop and marginBottom are y coordinates rather than distances; a view
        // 2000 tall puts the window between y=760 and y=1040, with fixed 60-pixel side margins.
        if(isVerticalScreen){    		// 竖屏
            marginLeft = marginRight = 60;
            marginTop = (int) (height*0.38);
            marginBottom = (int) (height*0.52);

        }else{					// 横屏
            // In landscape the window spans the middle third of the width; a view 1920 wide gives
            // x from 633 to 1287.
            marginLeft = marginRight =  (int) (width*0.33);
            marginTop = (int) (height*0.28);
            marginBottom = (int) (height*0.70);
        }
        // 预览框四周
        rectTop = new Rect(0, 0, width, marginTop);
        canvas.drawRect(rectTop, paintCorner);

        rectBottom = new Rect(0, marginBottom, width, height);
        canvas.drawRect(rectBottom, paintCorner);

        rectLeft = new Rect(0, marginTop, marginLeft, marginBottom);
        canvas.drawRect(rectLeft, paintCorner);

        rectRight = new Rect(width-marginRight, marginTop, width, marginBottom);
        canvas.drawRect(rectRight, paintCorner);

        // This is the distance from the window's bottom edge to the view's bottom; the portrait
        // example gives 2000 - 1040 = 960.
        this.bottomHeight = height-marginBottom;

        // 左上角
        canvas.drawLine(marginLeft, marginTop, marginLeft + lineLength, marginTop, paintLine);
        // The vertical stroke starts half a line width above the corner so it fills the corner
        // square the horizontal stroke's end leaves open, giving a solid outer corner.
        canvas.drawLine(marginLeft, marginTop - lineWidth / 2, marginLeft, marginTop + lineLength, paintLine);

        // 右上角
        canvas.drawLine(width - marginRight, marginTop, width - marginRight - lineLength, marginTop, paintLine);
        canvas.drawLine(width - marginRight, marginTop - lineWidth / 2, width - marginRight, marginTop + lineLength, paintLine);

        // 左下角
        canvas.drawLine(marginLeft, marginBottom, marginLeft + lineLength, marginBottom, paintLine);
        // The bottom corners mirror this by extending the vertical stroke half a line width
        // downward.
        canvas.drawLine(marginLeft, marginBottom + lineWidth / 2, marginLeft, marginBottom - lineLength, paintLine);

        // 右下角
        canvas.drawLine(width - marginRight, marginBottom, width - marginRight - lineLength, marginBottom, paintLine);
        canvas.drawLine(width - marginRight, marginBottom + lineWidth / 2, width - marginRight, marginBottom - lineLength, paintLine);
    }
    public void setIsVertical(boolean isVertical){
        isVerticalScreen = isVertical;
        // invalidate makes onDraw run again, which recomputes the margins and bottomHeight.
        invalidate();
    }

    public int getBottomHeight(){
        return bottomHeight;
    }
}
