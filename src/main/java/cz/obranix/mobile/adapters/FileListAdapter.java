/*
 * Shows a list of file items in a RecyclerView, with one inflated row per item holding its title
 * and a remove button. Rows are created through createHolder and filled through bindHolder. A
 * remove tap reports the row's position to the DeleteListener given at construction, which does
 * the actual removal. setItems swaps the backing list and redraws every row.
 */
package cz.obranix.mobile.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.model.FileListItem;

import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<FileListItem> files;

    private DeleteListener deleteListener;

    public FileListAdapter(Context context, ArrayList<FileListItem> files, @NonNull DeleteListener deleteListener) {
        this.context = context;
        // The list is kept by reference, so getItemCount and binding read it directly; setItems is
        // the way to swap it with a redraw.
        this.files = files;
        this.deleteListener = deleteListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @NonNull
    public FileViewHolder createHolder(@NonNull final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.print_dialog_row, parent, false);
        return new FileViewHolder(view, deleteListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((FileViewHolder) holder, position);
    }

    public void bindHolder(@NonNull FileViewHolder holder, int position) {
        // The position is always below files.size(), since RecyclerView only binds positions below
        // getItemCount.
        FileListItem item = files.get(position);
        holder.bind(position, item);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public void setItems(ArrayList<FileListItem> files) {
        this.files = files;
        // notifyDataSetChanged rebinds every row, which also refreshes the position each remove
        // button has captured.
        notifyDataSetChanged();
    }

    class FileViewHolder extends RecyclerView.ViewHolder {

        private TextView fileNameView;
        private FileListItem item;
        private Button removeButton;

        FileViewHolder(@NonNull View view, @NonNull DeleteListener listener) {
            super(view);

            fileNameView = view.findViewById(R.id.fileNameTextView);
            removeButton = view.findViewById(R.id.removeButton);
        }

        void bind(int position, FileListItem item) {
            this.item = item;
            fileNameView.setText(item.getTitle());
            // The click handler captures the position as of this bind, so each rebind replaces the
            // previous handler with one that holds the new position.
            removeButton.setOnClickListener(v -> onRemoveClicked(position, v));
        }

        private void onRemoveClicked(int position, View view) {
            deleteListener.delete(position);
        }
    }
}
