/*
 * Shows a fixed five-entry menu as a drop-down under the anchor view and reports the tapped row's
 * position to a MenuListener. The entries are built once in the constructor in a set order: save,
 * document, contact, about, tutorial. The index passed to onItemSelected is therefore 0 to 4 in
 * that order. A tap does not close the popup; the caller decides when to call dismiss.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solderia.bandone.AppConfig;
import com.solderia.bandone.R;

import java.util.ArrayList;

public class PopupMenu implements AdapterView.OnItemClickListener {
    private PopupWindow popupWindow;
    private View anchorView;
    /**
     * Filled once in the constructor and never changed, so MenuAdapter never needs
     * notifyDataSetChanged.
     */
    private ArrayList<MenuEntry> items = new ArrayList<>();

    public PopupMenu(Context context, View anchor) {
        View rootView = View.inflate(context, R.layout.popup_menu, null);
        this.popupWindow = new PopupWindow(rootView, AppConfig.dpToPx(150),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.anchorView = anchor;
        // Focusable and outside-touchable, so the back key or a touch outside the popup closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        this.items.add(new MenuEntry(R.drawable.save, context.getString(R.string.save)));
        this.items.add(new MenuEntry(R.drawable.document, context.getString(R.string.document)));
        this.items.add(new MenuEntry(R.drawable.mail, context.getString(R.string.contact)));
        this.items.add(new MenuEntry(R.drawable.user, context.getString(R.string.about)));
        this.items.add(new MenuEntry(R.drawable.tutorial, context.getString(R.string.tutorial)));

        MenuAdapter adapter = new MenuAdapter(context);
        ListView menuList = rootView.findViewById(R.id.menuList);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);
    }

    /**
     * Drops down below the anchor given to the constructor.
     */
    public void showBelow() {
        popupWindow.showAsDropDown(anchorView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public interface MenuListener {
        void onItemSelected(int index);
    }

    private MenuListener listener;

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    private class MenuEntry {
        int iconRes;
        String title;

        MenuEntry(int iconRes, String title) {
            this.iconRes = iconRes;
            this.title = title;
        }
    }

    private class MenuRowHolder {
        View icon;
        TextView label;
    }

    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the holder stored in the view tag; the icon is applied as a
         * background drawable.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MenuRowHolder holder;
            if (view == null) {
                holder = new MenuRowHolder();
                view = inflater.inflate(R.layout.option_item, viewGroup, false);
                holder.icon = view.findViewById(R.id.itemIcon);
                holder.label = view.findViewById(R.id.itemLabel);
                view.setTag(holder);
            }
            else {
                holder = (MenuRowHolder) view.getTag();
            }

            MenuEntry item = items.get(i);
            holder.icon.setBackgroundResource(item.iconRes);
            holder.label.setText(item.title);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Passes the row position straight through; the listener must be set first because it is
        // called directly.
        listener.onItemSelected(i);
    }
}
