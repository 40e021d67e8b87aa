package app.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Aplica un padding entre las celdas del grid a partir de un indice.
 */
public class PaddingItemDecoration extends RecyclerView.ItemDecoration {

    private final int leftSpacing;
    private final int topSpacing;
    private final int firstIndex;
    private final int spanCount;
    
    public PaddingItemDecoration(int left, int top, int minFirstIndex, int span){
        topSpacing = top;
        leftSpacing = left;
        this.firstIndex = minFirstIndex;
        this.spanCount = span;
    }
    
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state) {
        // The base call zeroes outRect, so any side not set below stays 0.
        super.getItemOffsets(outRect, view, rv, state);

        int itemPosition = rv.getChildAdapterPosition(view);

        //first item does not have the top padding
        if(itemPosition == 0) {
            // Position 0 gets no offsets at all, neither top nor left.
            return;
        }
        
        outRect.top = topSpacing;

        //not the first column
        if(itemPosition >= firstIndex && ((itemPosition - firstIndex) % spanCount) != 0 ) {
            outRect.left = leftSpacing;
        }

    }
}
