/*
 * Extends ListView with a pull-down header that starts a refresh and a footer that starts loading
 * more, and reports both to an IXListViewListener. initView inflates both parts and collapses the
 * header, and setAdapter adds the footer once. onTouchEvent follows the finger in raw screen Y.
 * Dragging at the top grows the header content's height, and dragging at the bottom grows the
 * footer content's bottom margin, each by the finger distance divided by 1.8. On release it may
 * start a refresh and may start a load, and the caller ends each one with stopRefresh or
 * stopLoadMore.
 */
package com.example.ehomeandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

//下拉刷新、上拉加载更多的列表
//第0行是表头(不可选，点击不进onItemClick)，数据行之后是加载更多的表尾
public class XListView extends ListView {

	/**
	 * onRefresh fires when the header is released taller than its full height. onLoadMore fires
	 * from startLoadMore, by a footer tap or a long enough pull. The view stays in the busy state
	 * until the matching stop method is called.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * The finger distance is divided by this, so a 90 px drag moves the header or footer by 50 px.
	 */
	private static final float OFFSET_RADIO = 1.8f; // 拉动阻尼
	/**
	 * Both the footer hint and the release check compare the footer's bottom margin with this
	 * value.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过此值(px)加载更多

	private IXListViewListener mListener;
	/**
	 * -1 means no anchor is set; release resets it, and the next touch event seeds it again.
	 */
	private float mLastY = -1;

	// 表头
	private LinearLayout mHeaderView;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	/**
	 * The full header height is read from the layout; it is both the pull-to-refresh threshold and
	 * the height held while refreshing.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 表尾
	private LinearLayout mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		// It must be read before setHeaderHeight(0), which overwrites the same LayoutParams.
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// 表头内容高度为0时隐藏(ListView把高度0的行按自身内容测量，所以改内容的高度)
		setHeaderHeight(0);
		// The header is added as not selectable, so it takes position 0 and data rows start at
		// position 1.
		addHeaderView(mHeaderView, null, false);

		mFooterView = (LinearLayout) inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		// A tap on the footer also starts a load; startLoadMore ignores it when loading is
		// disabled or already running.
		mFooterContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 表尾只加一次，放在数据行之后
		if (getFooterViewsCount() == 0) {
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Disabling collapses the header, while enabling leaves it collapsed until the next pull.
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Hiding the footer content is only visual; mEnablePullLoad is what blocks startLoadMore
		// and the pull branch.
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	// 结束刷新，未在刷新时无动作
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			// The header returns to height 0, which hides it.
			setHeaderHeight(0);
		}
	}

	// 结束加载，未在加载时无动作
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If no down event set the anchor, the first event seeds it so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The delta is positive when the finger moves down and is measured per event, because
			// mLastY moves on every move.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int headerHeight = mHeaderContent.getLayoutParams().height;
			// This runs at the top of the list while the header is open or the finger moves down,
			// so dragging up first shrinks an open header. Example: at height 0, a 36 px drag down
			// gives height 20.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
				// 下拉表头
				setHeaderHeight(Math.max(0, headerHeight + (int) (deltaY / OFFSET_RADIO)));
				if (!mPullRefreshing) {
					// The hint switches to ready once the height passes the full header height;
					// during a refresh the loading text is left alone.
					mHeaderHint.setText(mHeaderContent.getLayoutParams().height > mHeaderHeight
							? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
				}
				// setSelection(0) keeps the header row at the top while it resizes.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				// 上拉表尾
				setFooterMargin(Math.max(0, getFooterMargin() - (int) (deltaY / OFFSET_RADIO)));
				// An upward move gives a negative delta, so the margin grows. Example: a 90 px
				// pull up gives margin 50, which is not over 50, so the hint stays normal.
				mFooterHint.setText(getFooterMargin() > PULL_LOAD_MORE_DELTA
						? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
			}
			break;
		// Every action other than down and move, including up and cancel, is handled as a release.
		default:
			// 松开
			mLastY = -1;
			// Releasing past the full height starts a refresh; the header snaps to full height and
			// stays there until stopRefresh.
			if (mEnablePullRefresh && !mPullRefreshing && mHeaderContent.getLayoutParams().height > mHeaderHeight) {
				mPullRefreshing = true;
				mHeaderArrow.setVisibility(View.GONE);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mHeaderHint.setText(R.string.xlistview_header_hint_loading);
				setHeaderHeight(mHeaderHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else {
				// Otherwise the header snaps to full height if a refresh is running, else it
				// collapses.
				setHeaderHeight(mPullRefreshing ? mHeaderHeight : 0);
			}
			// The load check is independent of the header branch, and the footer margin always
			// goes back to 0 on release.
			if (getFooterMargin() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			}
			setFooterMargin(0);
			break;
		}
		// super still gets every event, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// This guard keeps repeated taps or pulls from calling onLoadMore twice before
		// stopLoadMore.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_footer_hint_ready);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/**
	 * Height 0 hides the header content, but the header row itself stays in the list.
	 */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
	}

	/**
	 * The footer content's bottom margin stores how far the footer has been pulled.
	 */
	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = margin;
		mFooterContent.setLayoutParams(lp);
	}
}
