/*
 * Reports Bluetooth state through the device's default adapter. getBluetoothAdapter fetches that
 * adapter and caches it. The other two methods use it: isBlueToothOpen reports whether it is
 * enabled, and hasRightConnect searches the bonded devices for a matching name.
 */
package com.oblenix.base.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.oblenix.base.CommenConstants;
import com.oblenix.base.utils.ZmgLogUtil;

public class ZmgBlueToothManager {
    private static volatile ZmgBlueToothManager instance;

    public static ZmgBlueToothManager getInstance() {
        if (instance == null) {
            synchronized (ZmgBlueToothManager.class) {
                if (instance == null) {
                    instance = new ZmgBlueToothManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until the first getBluetoothAdapter call; getDefaultAdapter returns null on hardware
     * without Bluetooth, and then the lookup repeats on every call.
     */
    BluetoothAdapter bluetoothAdapter;


    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    public boolean isBlueToothOpen() {
        return getBluetoothAdapter().isEnabled();
    }


    //检查是否已配对指定名称的蓝牙设备
    public boolean hasRightConnect() {
        // Checks pairing only, not a live connection. The name must equal one of the two spellings
        // exactly, and only BOND_BONDED counts, so a device still bonding does not
        // count.
        ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "连接蓝牙数量  getBondedDevices = " + getBluetoothAdapter().getBondedDevices().size());
        for (BluetoothDevice bluetoothDevice : getBluetoothAdapter().getBondedDevices()) {
            ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "已经连接的蓝牙设备  getName = " + bluetoothDevice.getName());
            ZmgLogUtil.d(CommenConstants.TAG_BLUETOOTH, "已经连接的蓝牙设备  getBondState = " + bluetoothDevice.getBondState());
            if (bluetoothDevice.getName() != null && (bluetoothDevice.getName().equals("SYC Bluetooth") || bluetoothDevice.getName().equals("SYCBluetooth")) && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }
        }
        // An empty bonded set, or no device passing all three tests, gives false.
        return false;
    }

}
