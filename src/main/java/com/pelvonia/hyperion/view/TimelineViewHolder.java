package com.pelvonia.hyperion.view;

/**
 * A view that shows one or more TimelineViews.
 */
public interface TimelineViewHolder {
	void setViewHours(int startHour, int endHour);
	void scrollToEvent();
	void scrollTo(int y);
	int getScrollTop();
}
