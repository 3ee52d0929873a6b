/*
 * Lazily created singleton over one private SharedPreferences file. Simple values go through typed
 * getValue and putValue pairs. Objects are written by write through a single Gson instance and
 * rebuilt by read, which returns null for a missing key. Each typed getter then picks its own
 * fallback: a fresh object, an empty list, or null.
 */
package com.oblenix.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.CarBean;
import com.oblenix.base.bean.CarLineBean;
import com.oblenix.base.bean.OssBeans;
import com.oblenix.base.bean.TerminalConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and server data cache, kept in SharedPreferences; objects are stored as JSON.
 */
public class PrefsHelper {

    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance to another thread.
     */
    private static volatile PrefsHelper instance;

    public static PrefsHelper getInstance() {
        if (instance == null) {
            synchronized (PrefsHelper.class) {
                if (instance == null) {
                    instance = new PrefsHelper();
                }
            }
        }
        return instance;
    }

    /**
     * These keys are public so that callers can pass them to getValue and putValue; the private
     * keys are reached only through the typed object accessors.
     */
    public final String key_has_config = "key_has_config";
    public final String key_car_beans_id = "key_car_beans_id";
    public final String key_car_location_switch = "key_car_location_switch";
    private final String key_terminal_config = "key_terminal_config";
    private final String key_oss_bean = "key_oss_bean";
    private final String key_car_lines = "key_car_lines";
    private final String key_cars_by_new = "key_cars_by_new";
    private final String key_cars = "key_cars";

    private final Gson gson = new Gson();

    private SharedPreferences prefs() {
        // The preferences are looked up again on every call. Android caches one instance per file
        // name, so all calls share the same in-memory map.
        return BaseApplication.getMainApp().getSharedPreferences("school_bus_prefs", Context.MODE_PRIVATE);
    }

    public int getValue(String key, int def) {
        return prefs().getInt(key, def);
    }

    public boolean getValue(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public void putValue(String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a read straight
        // after already sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public void putValue(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public boolean hasConfig() {
        return getValue(key_has_config, false);
    }

    /**
     * Never null: an empty config (not bound) until the server has sent one.
     */
    public TerminalConfig getTerminalConfig() {
        TerminalConfig config = read(key_terminal_config, TerminalConfig.class);
        // The fallback is a new object on each call, so changing it saves nothing unless it is
        // passed to setTerminalConfig.
        return config == null ? new TerminalConfig() : config;
    }

    public void setTerminalConfig(TerminalConfig terminalConfig) {
        write(key_terminal_config, terminalConfig);
    }

    /**
     * Never null: empty credentials until the server has sent some.
     */
    public OssBeans getOssBean() {
        OssBeans ossBeans = read(key_oss_bean, OssBeans.class);
        return ossBeans == null ? new OssBeans() : ossBeans;
    }

    public void setOssBean(OssBeans ossBean) {
        write(key_oss_bean, ossBean);
    }

    /**
     * Null until lines have been cached.
     */
    public List<CarLineBean> getCarLines() {
        // Unlike getCarsByNew, this returns null rather than an empty list when nothing is cached.
        return read(key_car_lines, new TypeToken<List<CarLineBean>>() {}.getType());
    }

    public void setCarLines(List<CarLineBean> carLines) {
        write(key_car_lines, carLines);
    }

    /**
     * The cached buses with their paths; an empty list until some are cached.
     */
    public List<BusCarBean> getCarsByNew() {
        // The anonymous TypeToken keeps the element type; without it Gson would build maps instead
        // of BusCarBean items.
        List<BusCarBean> cars = read(key_cars_by_new, new TypeToken<List<BusCarBean>>() {}.getType());
        return cars == null ? new ArrayList<>() : cars;
    }

    public void setCarsByNew(List<BusCarBean> cars) {
        write(key_cars_by_new, cars);
    }

    public void setCars(List<CarBean> cars) {
        write(key_cars, cars);
    }

    private <T> T read(String key, java.lang.reflect.Type type) {
        String json = prefs().getString(key, null);
        // A missing key gives null here. A stored null value was written as the text null, and
        // Gson also turns that back into null.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(String key, Object value) {
        prefs().edit().putString(key, gson.toJson(value)).apply();
    }
}
