/*
 * Backs a suggestion list view. setList copies the string form of each given object into list and
 * rebuilds a MatrixCursor with columns _id and text, which the SimpleCursorAdapter base binds to
 * one TextView per row. getText reads from the same list, so its positions line up with the cursor
 * rows.
 */
package com.norteren.ab;

import android.content.Context;
import android.database.MatrixCursor;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends SimpleCursorAdapter {
    private ArrayList<String> list = new ArrayList<String>();
    
    private static final String[] colNames = new String[] {
    	"_id", "text"
    };
    private static final String[] fromNames = new String[] {
    	"text"
    };

    private static int[] intToArray(int item) {
        return new int[] { item };
    }    
 
    public SearchSuggestionAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, null,
              fromNames, intToArray(android.R.id.text1), 0);
    }


    public SearchSuggestionAdapter(Context context, int itemLayout, int textViewId) {
        super(context, itemLayout, null,
              fromNames, intToArray(textViewId), 0);
    }
	
	/**
	 * Builds a fresh cursor on every call, with _id counting from 1, e.g. three strings get ids 1,
	 * 2 and 3; changeCursor closes the previous cursor.
	 */
	private void updateCursor() {
		MatrixCursor newCursor = new MatrixCursor(colNames);
		
		int n = list.size();
		for (int i = 0;i < n; i++) {
			newCursor.addRow(new Object[] {i + 1, list.get(i)});
		}
		changeCursor(newCursor);
	}

	
	public String getText(int position) {
		return list.get(position);
	}
	
	/**
	 * A null array empties the list, while a null element inside the array throws on toString.
	 */
	public void setList(Object[] newObjects) {	
		list.clear();
		if (newObjects != null) {
			for (int i = 0; i < newObjects.length; i++) {
				list.add(newObjects[i].toString());
			}
		}
		updateCursor();
	}
	
 
}
