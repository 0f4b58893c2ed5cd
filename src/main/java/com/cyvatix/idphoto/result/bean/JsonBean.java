package com.cyvatix.idphoto.result.bean;

import com.bigkoo.pickerview.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * One province of assets/province.json, filled by Gson:
 * {"name": "...", "city": [{"name": "...", "area": ["...", ...]}, ...]}.
 * Missing lists read as empty lists. The picker shows the province name.
 */
public class JsonBean implements IPickerViewData {

    private String name;
    private List<CityBean> city;

    public String getName() {
        return name;
    }

    public List<CityBean> getCityList() {
        if (city == null) {
            city = new ArrayList<>();
        }
        return city;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            if (area == null) {
                area = new ArrayList<>();
            }
            return area;
        }
    }
}
