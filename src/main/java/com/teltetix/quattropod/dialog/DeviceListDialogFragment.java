/*
 * Dialog that lists devices found by a DeviceItemCollector and lets the user pick one. onAttach
 * builds the collector with the Quattro finder and filter, makes this fragment its result listener
 * and starts searching. onDeviceAdded and onDeviceRemoved keep the adapter's list in step and
 * forward each event to the optional second listener. Swipe-to-refresh clears the rows and
 * restarts the search, and tapping a row reports it to the hosting activity before dismissing.
 * onDetach stops the search and releases the collector.
 */
package com.teltetix.quattropod.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltetix.device.devicecollector.DeviceItemCollector;
import com.teltetix.device.devicecollector.DeviceItemResultListener;
import com.teltetix.device.item.DeviceItem;
import com.teltetix.quattropod.R;
import com.teltetix.quattropod.device.QuattroDeviceResultManager;
import com.teltetix.quattropod.device.filter.QuattroDeviceFilter;

import java.util.ArrayList;

public class DeviceListDialogFragment extends DialogFragment implements DeviceItemResultListener {
    public interface DevicelistListener {
        void onItemSelected(DeviceItem item);
    }
    private DeviceListAdapter deviceListAdapter;
    private DeviceItemResultListener listener;
    private DeviceItemCollector deviceItemCollector;
    private DevicelistListener devicelistListener;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built in onCreate rather than onCreateView, so the collected rows survive
        // recreation of the view.
        deviceListAdapter = new DeviceListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_device_list, container, false);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.device_list_swipe_view);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Empties the visible list and then restarts the collector, so devices
                        // that are still present get reported and added again; the spinner is
                        // hidden at once rather than when results arrive.
                        deviceListAdapter.clear();
                        deviceListAdapter.notifyDataSetChanged();
                        deviceItemCollector.stop();
                        deviceItemCollector.start();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        ListView listView = (ListView) view.findViewById(R.id.device_list_list_view);
        listView.setAdapter(deviceListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection reaches the activity only if it implemented DevicelistListener at
                // attach time; the dialog is dismissed either way.
                if (devicelistListener != null )
                    devicelistListener.onItemSelected(deviceListAdapter.getItem(position));
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the window to the activity's width minus 40 pixels and half its height; for
        // example, a 1080x1920 decor view gives 1040x960.
        getDialog().getWindow().setLayout(getActivity().getWindow().getDecorView().getWidth() - 40, getActivity().getWindow().getDecorView().getHeight() / 2);
    }

    public void startSearch() {
        deviceItemCollector.start();
    }

    public void stopSearch() {
        deviceItemCollector.stop();
    }

    /**
     * Afterwards the collector is null, so startSearch and stopSearch must only be called between
     * onAttach and this method.
     */
    public void releaseAll() {
        stopSearch();
        devicelistListener = null;
        deviceItemCollector.release();
        deviceItemCollector = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is taken from the hosting activity, not from the Context argument.
        if (getActivity() instanceof DevicelistListener)
            devicelistListener = (DevicelistListener) getActivity();
        // Each attach creates a fresh collector, which is wired to this fragment and starts
        // searching immediately.
        deviceItemCollector = new DeviceItemCollector(context);
        deviceItemCollector.addFinder(new QuattroDeviceResultManager());
        deviceItemCollector.addFilter(new QuattroDeviceFilter());
        deviceItemCollector.setListener(this);
        startSearch();
    }

    @Override
    public void onDetach() {
        releaseAll();
        super.onDetach();
    }

    @Override
    public void onDeviceAdded(DeviceItem deviceItem) {
        deviceListAdapter.add(deviceItem);
        deviceListAdapter.notifyDataSetChanged();
        if (listener != null)
            listener.onDeviceAdded(deviceItem);
    }

    @Override
    public void onDeviceRemoved(DeviceItem deviceItem) {
        deviceListAdapter.remove(deviceItem);
        deviceListAdapter.notifyDataSetChanged();
        if (listener != null)
            listener.onDeviceRemoved(deviceItem);
    }
    private class DeviceListAdapter extends BaseAdapter {
        private ArrayList<DeviceItem> list= new ArrayList<>();
        /**
         * add ignores an item already in the list (by equals), so a device reported again does not
         * get a second row; remove ignores items that are not present.
         */
        public void add(DeviceItem item) {
            if(!list.contains(item)){
                list.add(item);
            }
        }
        public void remove(DeviceItem item){
            if(list.contains(item)){
                list.remove(item);
            }
        }
        public void clear(){
            list.clear();
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public DeviceItem getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever rows are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view and inflates a new one only when none is given.
            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_device_list,parent,false);
            }
            DeviceItem item=getItem(position);
            ((TextView) convertView.findViewById(R.id.item_device_list_name)).setText(item.getDeviceName());
            if(!item.getVersion().isEmpty())
                ((TextView) convertView.findViewById(R.id.item_device_list_info)).setText("("+item.getIpAddress()+")"+item.getVersion());
            else
                ((TextView) convertView.findViewById(R.id.item_device_list_info)).setText("");
            ((ImageView) convertView.findViewById(R.id.item_device_list_image_icon)).setImageResource(R.drawable.list_item_quattro);
            return convertView;
        }
    }
}
