/*
 * Lists stored servers in a ListView. Each row shows a name (or the address without protocol when
 * there is no name), the address, a status dot and a popup button. Section headers depend on the
 * server that AccountManager reports as current: that row is labelled as connected, and the first
 * other row as other servers. Once setSelected marks a server, every row is disabled and that
 * server's row shows a loading view until the selection is cleared. The connectedShown flag
 * carries header state from one getView call to the next, and every notifyDataSetChanged resets
 * it.
 */
package cz.obranix.mobile.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.obranix.mobile.R;
import cz.obranix.mobile.fragments.ServerListFragment;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<Server> {

    private LayoutInflater inflater;
    /**
     * Set when the connected server's row has been built since the last notifyDataSetChanged; it
     * moves the other-servers header from position 0 to position 1.
     */
    private boolean connectedShown;
    private Server selected;
    /**
     * The popup button's tag holds the row's Server when this listener receives the click.
     */
    private ServerListFragment clickListener;

    public ServerListAdapter(Context context, List<Server> items, ServerListFragment clickListener) {
        super(context, R.layout.drawer_item, items);

        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Any non-null selection disables every row while that selection is set.
        return selected == null;
    }

    @Override
    public boolean isEnabled(int position) {
        return selected == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.server_row, parent, false);
            holder = new ServerRowHolder();
            holder.sectionHeader = convertView.findViewById(R.id.sectionheaderTextView);
            holder.nameView = convertView.findViewById(R.id.nameTextView);
            holder.indicator = convertView.findViewById(R.id.indicatorImageView);
            holder.addressView = convertView.findViewById(R.id.addressTextView);
            holder.popupButton = convertView.findViewById(R.id.popupButton);
            holder.loadingView = convertView.findViewById(R.id.loadingView);
            convertView.setTag(holder);
        } else {
            holder = (ServerRowHolder) convertView.getTag();
        }
        Server server = getItem(position);
        Server active = AccountManager.getCurrentServer();
        if (TextUtils.isEmpty(server.name)) {
            holder.nameView.setText(server.getUrlWithoutProtocol());
        } else {
            holder.nameView.setText(server.name);
        }
        holder.addressView.setText(server.getUrlWithoutProtocol());
        // The connected server gets its own header; the first of the rest gets the "other servers" header
        if (active != null && server.id.equals(active.id)) {
            connectedShown = true;
            holder.sectionHeader.setVisibility(View.VISIBLE);
            holder.sectionHeader.setText(R.string.connected_server);
        } else {
            // Example: with the current server at position 0, connectedShown is set there, so
            // position 1 gets the other-servers header. With no current server, position 0 gets it
            // and later rows hide their headers.
            if ((connectedShown && position == 1) || position == 0) {
                holder.sectionHeader.setVisibility(View.VISIBLE);
                holder.sectionHeader.setText(R.string.other_servers);
            } else {
                holder.sectionHeader.setVisibility(View.GONE);
            }
        }
        // An empty or missing last state shows gray, STATUS_ONLINE shows green, and any other
        // value shows red.
        if (TextUtils.isEmpty(server.lastState)) {
            holder.indicator.setImageResource(R.drawable.dot_gray);
        } else {
            if (server.lastState.equals("STATUS_ONLINE")) {
                holder.indicator.setImageResource(R.drawable.dot_green);
            } else {
                holder.indicator.setImageResource(R.drawable.dot_red);
            }
        }
        // The comparison is by reference, so only the exact Server instance passed to setSelected
        // shows the loading view.
        boolean isChoosen = selected != null && selected == server;
        holder.loadingView.setVisibility(isChoosen ? View.VISIBLE : View.GONE);
        holder.popupButton.setTag(getItem(position));
        // While a server is selected, the button loses its listener, in line with the disabled
        // rows.
        holder.popupButton.setOnClickListener(isEnabled(position) ? clickListener : null);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        connectedShown = false;
        super.notifyDataSetChanged();
    }

    public void setSelected(Server server) {
        selected = server;
        notifyDataSetChanged();
    }

    static class ServerRowHolder {
        public TextView sectionHeader;
        public TextView nameView;
        public ImageView indicator;
        public TextView addressView;
        public ImageView popupButton;
        public FrameLayout loadingView;
    }
}
