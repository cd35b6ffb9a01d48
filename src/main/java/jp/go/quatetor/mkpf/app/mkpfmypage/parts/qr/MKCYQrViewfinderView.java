/*
 * Draws the scanner overlay: a mask outside the framing rectangle, short corner brackets instead
 * of a full border, and dots for possible result points. The corner bars are 3 dp thick, rounded
 * to pixels (3 × 2.0 density + 0.5 gives 6 px), and one tenth of the frame width long (a 600 px
 * frame gives 60 px). Point coordinates arrive in preview space and are scaled into the framing
 * rectangle. Two point lists are kept: points from the previous draw are shown small and then
 * dropped, while current ones are shown larger and then become the previous list. Each draw
 * schedules the next one 80 ms later, limited to the frame grown by 6 px per side, which covers
 * radius-6 dots on its edge.
 */
package jp.go.quatetor.mkpf.app.mkpfmypage.parts.qr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;

import jp.go.quatetor.mkpf.app.mkpfmypage.R;

import java.util.List;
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
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, so the corner bars are drawn anti-aliased.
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
        this.refreshSizes();
        Rect frame = this.framingRect;
        // With no framing or preview rectangle nothing is drawn and no redraw is scheduled, so
        // drawing resumes only when something else invalidates the view.
        if (frame == null)
        {
            return;
        }
        Rect previewFrame = this.previewFramingRect;
        if (previewFrame == null)
        {
            return;
        }

        int width = this.getWidth();
        int height = this.getHeight();

        // Mask the area outside the frame
        this.paint.setColor(this.maskColor);
        // The four mask bands surround the frame; the side and bottom bands use right + 1 and
        // bottom + 1 so the frame's own edge pixels stay unmasked.
        canvas.drawRect(0.0F, 0.0F, (float)width, (float)frame.top, this.paint);
        canvas.drawRect(0.0F, (float)frame.top, (float)frame.left, (float)(frame.bottom + 1), this.paint);
        canvas.drawRect((float)(frame.right + 1), (float)frame.top, (float)width, (float)(frame.bottom + 1), this.paint);
        canvas.drawRect(0.0F, (float)(frame.bottom + 1), (float)width, (float)height, this.paint);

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

        // Scale maps preview pixels to frame pixels: a 600 px frame over a 1200 px preview gives
        // 0.5, so a point at x = 400 is drawn at frameLeft + 200.
        float scaleX = this.framingRect.width() / (float)this.previewFramingRect.width();
        float scaleY = this.framingRect.height() / (float)this.previewFramingRect.height();
        int frameLeft = this.framingRect.left;
        int frameTop = this.framingRect.top;
        // Points kept from the previous draw are shown once at radius 3 and then cleared.
        if (!this.lastPossibleResultPoints.isEmpty())
        {
            this.paint.setAlpha(80);
            this.paint.setColor(this.resultPointColor);
            Iterator resultPoint = this.lastPossibleResultPoints.iterator();

            while(resultPoint.hasNext())
            {
            	// Q印位置表示
                ResultPoint point = (ResultPoint)resultPoint.next();
                canvas.drawCircle((float)(frameLeft + (int)(point.getX() * scaleX)), 
			                		(float)(frameTop + (int)(point.getY() * scaleY)), 3.0F, this.paint);
            }
            // Q印位置クリア
            this.lastPossibleResultPoints.clear();
        }

        if (!this.possibleResultPoints.isEmpty())
        {
            this.paint.setAlpha(160);
            this.paint.setColor(this.resultPointColor);
            Iterator resultPoint = this.possibleResultPoints.iterator();

            while(resultPoint.hasNext())
            {
            	// Q印位置表示
                ResultPoint point = (ResultPoint)resultPoint.next();
                canvas.drawCircle((float)(frameLeft + (int)(point.getX() * scaleX)), 
		                        (float)(frameTop + (int)(point.getY() * scaleY)), 6.0F, this.paint);
            }

            // 現在の位置リストと前回の位置リストを入れ替える
            List<ResultPoint> temp = this.possibleResultPoints;
            // Swapping reuses both lists: the points just drawn become the previous set for the
            // next draw, and the emptied old list collects new points.
            this.possibleResultPoints = this.lastPossibleResultPoints;
            this.lastPossibleResultPoints = temp;
            this.possibleResultPoints.clear();
        }
        // 指定時間(80ms)後に再度描画
        this.postInvalidateDelayed(80L, this.framingRect.left - 6, this.framingRect.top - 6, this.framingRect.right + 6, this.framingRect.bottom + 6);
    }
}
