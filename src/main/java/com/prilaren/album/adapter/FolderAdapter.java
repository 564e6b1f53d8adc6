/*
 * RecyclerView adapter for the album's folder list, showing each folder's cover, name and media
 * count and marking one selected row. selectedIndex is the shared selection state. selectFolder
 * sets it from a folder name and calls the listener with isManual false. A tap sets it through
 * updateSelection and calls the listener with isManual true. Both paths redraw the old row and the
 * new row, so only the selected row shows its marker.
 */
package com.prilaren.album.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.prilaren.album.AlbumIds.LayoutIds;
import com.prilaren.album.AlbumIds.ViewIds;
import com.prilaren.album.bean.MediaFolder;

import java.util.List;

/**
 * Description：文件夹
 */
public class FolderAdapter extends RecyclerView.Adapter {

    /**
     * -1 means nothing is selected yet; otherwise it is the adapter position of the marked row.
     */
    private int selectedIndex = -1;
    private List<MediaFolder> folders;
    private OnFolderSelectListener listener;
    private boolean showCamera;

    public void setFolders(List<MediaFolder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setOnFolderSelectListener(OnFolderSelectListener listener) {
        this.listener = listener;
    }

    public void selectFolder(String folderName) {
        if (folders != null && folders.size() > 0) {
            int position = 0;
            // A null name, or a name that matches no folder, selects position 0. Example: with
            // folders A, B, C, the name "C" gives position 2 and the name "X" gives 0.
            if (folderName != null) {
                for (int i = 0; i < folders.size(); i++) {
                    if (folderName.equals(folders.get(i).getName())) {
                        position = i;
                        break;
                    }
                }
            }

            // The previous index is kept so that both the old row and the new row can be rebound;
            // the listener runs before the redraw requests.
            int lastSelected = selectedIndex;
            this.selectedIndex = position;

            if (listener != null) {
                listener.onSelected(position, folders.get(position), false);
            }

            notifyItemChanged(lastSelected);
            notifyItemChanged(selectedIndex);
        }
    }

    private void updateSelection(int position) {
        int lastSelected = selectedIndex;
        this.selectedIndex = position;

        notifyItemChanged(lastSelected);
        notifyItemChanged(selectedIndex);
    }

    public boolean isFirstFolder(MediaFolder folder) {
        // Compares by id, not by object identity, so a different MediaFolder instance that carries
        // the first folder's id still counts as first.
        if (folder != null && folders != null && folders.size() > 0 && folders.get(0).getId() == folder.getId()) {
            return true;
        }

        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.album_item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderViewHolder folderViewHolder = (FolderViewHolder) holder;
        int index = showCamera ? position - 1 : position;
        folderViewHolder.bind(position, folders.get(index));
    }

    @Override
    public int getItemCount() {
        return folders != null ? folders.size() : 0;
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView cover;
        private TextView name;
        private TextView count;
        private View selectedView;

        public FolderViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(ViewIds.iv_cover);
            name = itemView.findViewById(ViewIds.tv_name);
            count = itemView.findViewById(ViewIds.tv_count);
            selectedView = itemView.findViewById(ViewIds.view_selected);
        }

        public void bind(final int position, final MediaFolder folder) {
            Glide.with(itemView.getContext()).load(folder.getCoverPath()).into(cover);
            // The marker is read from selectedIndex at bind time, which is why every change of
            // selection must call notifyItemChanged on the rows involved.
            selectedView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            name.setText(folder.getName());
            count.setText("(" + folder.getMedias().size() + ")");

            // The lambda captures the position from this bind, so a tap reports that position
            // until the row is bound again.
            itemView.setOnClickListener(view -> onItemClick(position, folder, view));
        }

        private void onItemClick(int position, MediaFolder folder, View view) {
            // Selection is updated before the listener runs, so a listener that reads this adapter
            // already sees the new row as selected.
            updateSelection(position);

            if (listener != null) {
                listener.onSelected(position, folder, true);
            }
        }
    }

    public interface OnFolderSelectListener {
        /**
         * 点击了选中文件夹
         *
         * @param position  索引
         * @param folder    文件夹
         * @param isManual  是手动选中，点击了某个文件夹。false为自动选中文件夹
         */
        void onSelected(int position, MediaFolder folder, boolean isManual);
    }
}
