package com.ixdetor.android.ixdetor;

/**
 * The "more" button of a file row: it is called with the row's data (File.getRowData()).
 */
public interface ButtonListener {
	void buttonClicked(String rowData);
}
