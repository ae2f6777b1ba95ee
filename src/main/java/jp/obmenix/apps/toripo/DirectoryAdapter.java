/*
 * Shows SaveDirectoryItem entries in a ListView, one row per item with its directory name. The
 * checked row is drawn with its background and text colors swapped.
 */
package jp.obmenix.apps.toripo;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class DirectoryAdapter extends ArrayAdapter<SaveDirectoryItem> {

    private LayoutInflater inflater;
    private int itemLayoutId;

    public DirectoryAdapter(Context context, int layout_id, List<SaveDirectoryItem> item) {
        super(context, layout_id, item);
        this.itemLayoutId = layout_id;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 出力するリストの値を変えたりするようなときはここをオーバライド
     */
    @Override
    public View getView(int position, View convert_view, ViewGroup parent) {
        Resources resources = getContext().getResources();
        SaveDirectoryItem item = getItem(position);
        LinearLayout layout;
        // Rows are recycled: a fresh layout is inflated only when the list offers no old view to
        // reuse.
        if (convert_view == null) {
            convert_view = inflater.inflate(itemLayoutId, null);
        }

        // The parent must be a ListView, because its checked position decides the row colors.
        ListView listView = (ListView)parent;
        // The row layout must contain both of these ids, or findViewById returns null for them.
        layout = (LinearLayout)convert_view.findViewById(R.id.listItemDirBasicLayout);
        TextView textView = (TextView)convert_view.findViewById(R.id.textDirname);

        // Both colors are set on every call because a recycled view keeps the colors of the row it
        // last showed.
        if(listView.getCheckedItemPosition() == position) {
            layout.setBackgroundColor(resources.getColor(R.color.sub3Color));
            textView.setTextColor(resources.getColor(R.color.backColor));
        } else {
            layout.setBackgroundColor(resources.getColor(R.color.backColor));
            textView.setTextColor(resources.getColor(R.color.sub3Color));
        }

        textView.setText(item.getDirectoryName());
        return convert_view;
    }
}
