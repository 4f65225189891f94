/*
 * Stand-in for the Android Support Library's LinearLayoutManager: the members this app calls,
 * answered by the RecyclerView stand-in (a ListView) it is set on.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {
    RecyclerView view;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (view != null) {
            for (int i = 0; i < view.getChildCount(); i++) {
                if (view.getChildAt(i).getTop() >= 0) {
                    return view.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (view != null) {
            view.setSelection(position);
        }
    }
}
