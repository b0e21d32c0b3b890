package hr.brisarex.api.model.jsonrpc.record.data.value.holder.core;

import app.cache.CacheValue;

import java.util.ArrayList;

public final class RecordHolder implements CacheValue {

    public String label;
    public ArrayList items;

    static {
        new Placeholder();
    }
}
