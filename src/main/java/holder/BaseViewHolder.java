package holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder that lets go of its bound item through unbind, before it is bound again or
 * recycled.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Implementations release what binding took hold of, so the holder can be bound again.
     */
    public abstract void unbind();
}
