package com.dm.llbx.info;

import com.dm.host.listen.ColumnOnclickListener;

/**
 * One column of the find center.
 */
public class ColumnInfo {
	private int iconid;
	private String title;
	private ColumnOnclickListener columnOnclickListener;

	public int getIconid() {
		return iconid;
	}

	public void setIconid(int iconid) {
		this.iconid = iconid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ColumnOnclickListener getColumnOnclickListener() {
		return columnOnclickListener;
	}

	public void setColumnOnclickListener(ColumnOnclickListener columnOnclickListener) {
		this.columnOnclickListener = columnOnclickListener;
	}
}
