/*
 * Stores a list of strings in one TEXT column as a JSON array.
 */
package com.cyvatix.idphoto.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.greendao.converter.PropertyConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串列表与数据库TEXT列之间的转换（JSON数组）
 */
public class DMStringListConverter implements PropertyConverter<List<String>, String> {
    private final Gson mGson = new Gson();

    @Override
    public List<String> convertToEntityProperty(String databaseValue) {
        if (databaseValue == null || databaseValue.isEmpty())
            return new ArrayList<>();

        // The TypeToken subclass keeps the generic type, so Gson builds an ArrayList of String.
        return mGson.fromJson(databaseValue, new TypeToken<ArrayList<String>>() {}.getType());
    }

    @Override
    public String convertToDatabaseValue(List<String> entityProperty) {
        // A null list is written as [], so it reads back as an empty list, not null.
        return mGson.toJson(entityProperty == null ? new ArrayList<String>() : entityProperty);
    }
}
