/*
 * A ListView whose height, unless the parent fixes it exactly, is recomputed from its item views
 * instead of being taken from the default ListView measurement. onMeasure first lets super
 * measure. It then replaces the height with the sum of up to 99 measured items plus one divider
 * per item, capped by an AT_MOST limit.
 */
package jp.go.pelvevo.mobile.common;

import app.nfc.JpkiUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import app.log.JpkiProgressDialog;

public class MeasuredListView extends ListView
{

	public MeasuredListView(
		Context context,
		AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onMeasure(
		int widthMeasureSpec,
		int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		JpkiUtil.logAndGet("MeasuredListView::onMeasure: widthMeasureSpec :", widthMeasureSpec, JpkiUtil.logAndGetLogger("MeasuredListView::onMeasure: start"), 3).
			logInfo("MeasuredListView::onMeasure: heightMeasureSpec :" + heightMeasureSpec, 3);

		int measuredHeight = 0;

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (heightMode == MeasureSpec.EXACTLY)
		{
			measuredHeight = getMeasuredHeight();
		}
		else
		{
			Adapter adapter = getAdapter();
			if (adapter != null && !adapter.isEmpty())
			{
				int count = 0;
				// At most 99 items are counted. getView gets a null convertView, so each item view
				// is built anew just for measuring.
				for (int index = 0; index < adapter.getCount() && index < 99; index++)
				{
					View listItem = adapter.getView(index, null, this);
					// ViewGroupの場合はWRAP_CONTENTのレイアウトパラメーターを設定する
					if (listItem instanceof ViewGroup)
					{
						listItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
					}
					listItem.measure(widthMeasureSpec, heightMeasureSpec);
					measuredHeight += listItem.getMeasuredHeight();
					count++;
				}
				// One divider is added per measured item, not per gap: three 40 px items with a 2
				// px divider give 120 + 6 = 126.
				measuredHeight += (getDividerHeight() * count); // セパレーター分追加
			}

			// Under UNSPECIFIED the summed height is kept with no cap.
			if (heightMode == MeasureSpec.AT_MOST)
			{
				if (measuredHeight > heightSize)
				{
					measuredHeight = heightSize;
				}
			}
		}
		// Only the height is replaced; the width stays as super.onMeasure set it.
		setMeasuredDimension(getMeasuredWidth(), measuredHeight);
		JpkiProgressDialog.getInstance().logVerbose("MeasuredListView::onMeasure: end");
	}
}
