package jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr;

import zxing.ResultPoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * カスタム用のViewfinderView
 *  - Viewfinder矩形を四隅の矩形で描画する
 */
public class MKCYQrViewfinderView extends ViewfinderView
{
    // 四隅の矩形の色
    public final int cornerColor;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the corner marks.
     */
    public final Paint cornerPaint = new Paint(1);

    public MKCYQrViewfinderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 四隅の矩形の色設定
        cornerColor = context.getColor(R.color.greencorner);
    }

    /**
     * 最上位からの描画
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        this.a();
        Rect frame = this.j;
        // Nothing is drawn until both rectangles are available.
        if (frame == null)
        {
            return;
        }
        Rect previewFrame = this.k;
        if (previewFrame == null)
        {
            return;
        }

        int width = this.getWidth();
        int height = this.getHeight();

        // Mask the area outside the frame
        this.b.setColor(this.c);
        canvas.drawRect(0.0F, 0.0F, (float)width, (float)frame.top, this.b);
        // The +1 offsets leave one pixel past the frame's right and bottom edges unmasked.
        canvas.drawRect(0.0F, (float)frame.top, (float)frame.left, (float)(frame.bottom + 1), this.b);
        canvas.drawRect((float)(frame.right + 1), (float)frame.top, (float)width, (float)(frame.bottom + 1), this.b);
        canvas.drawRect(0.0F, (float)(frame.bottom + 1), (float)width, (float)height, this.b);

        // 四隅の矩形を描画
        cornerPaint.setColor(cornerColor);
        // 線の幅
        int lineSize = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
        // 始点からの幅
        int widthSize = frame.width()/10;
        // 左上の水平線
        canvas.drawRect(frame.left, frame.top, frame.left + widthSize, frame.top + lineSize, cornerPaint);
        // 左上の垂直線
        canvas.drawRect(frame.left, frame.top, frame.left + lineSize, frame.top + widthSize, cornerPaint);
        // 左下の垂直線
        canvas.drawRect(frame.left, frame.bottom - widthSize, frame.left + lineSize, frame.bottom, cornerPaint);
        // 左下の水平線
        canvas.drawRect(frame.left, frame.bottom - lineSize, frame.left + widthSize, frame.bottom, cornerPaint);
        // 右下の垂直線
        canvas.drawRect(frame.right - lineSize, frame.bottom - widthSize, frame.right, frame.bottom, cornerPaint);
        // 右下の水平線
        canvas.drawRect(frame.right - widthSize, frame.bottom - lineSize, frame.right, frame.bottom, cornerPaint);
        // 右上の垂直線
        canvas.drawRect(frame.right - lineSize, frame.top, frame.right, frame.top + widthSize, cornerPaint);
        // 右上の水平線
        canvas.drawRect(frame.right - widthSize, frame.top, frame.right, frame.top + lineSize, cornerPaint);

        // These factors map point coordinates into the frame. For example, 600 / 1200 = 0.5, so x
        // = 400 is drawn at frame.left + 200.
        float scaleX = this.j.width() / (float)this.k.width();
        float scaleY = this.j.height() / (float)this.k.height();
        int frameLeft = this.j.left;
        int frameTop = this.j.top;
        // Points kept from the previous pass are drawn as small circles (radius 3) and then
        // discarded.
        if (!this.h.isEmpty())
        {
            this.b.setAlpha(80);
            this.b.setColor(this.e);
            Iterator resultPoint = this.h.iterator();

            while(resultPoint.hasNext())
            {
            	// Q印位置表示
                ResultPoint point = (ResultPoint)resultPoint.next();
                canvas.drawCircle((float)(frameLeft + (int)(point.x * scaleX)), 
			                		(float)(frameTop + (int)(point.y * scaleY)), 3.0F, this.b);
            }
            // Q印位置クリア
            this.h.clear();
        }

        // New points are drawn as large circles (radius 6).
        if (!this.g.isEmpty())
        {
            this.b.setAlpha(160);
            this.b.setColor(this.e);
            Iterator resultPoint = this.g.iterator();

            while(resultPoint.hasNext())
            {
            	// Q印位置表示
                ResultPoint point = (ResultPoint)resultPoint.next();
                canvas.drawCircle((float)(frameLeft + (int)(point.x * scaleX)), 
		                        (float)(frameTop + (int)(point.y * scaleY)), 6.0F, this.b);
            }

            // 現在の位置リストと前回の位置リストを入れ替える
            ArrayList<ResultPoint> temp = this.g;
            // After the swap, this pass's points become the previous list and are drawn small on
            // the next pass. The emptied list collects new points.
            this.g = this.h;
            this.h = temp;
            this.g.clear();
        }
        // 指定時間(80ms)後に再度描画
        this.postInvalidateDelayed(80L, this.j.left - 6, this.j.top - 6, this.j.right + 6, this.j.bottom + 6);
    }
}
