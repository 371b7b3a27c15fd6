/*
 * Chooses a holder factory for each item from its runtime class. The view type is the position, in
 * the map's insertion order, of the item's class or of its nearest superclass that has a factory.
 * onCreateViewHolder maps that number back to the factory at the same position in the map's
 * values. The factory stored under the null key becomes the base-class fallback.
 */
package com.drataro.upnpcontroller.widget;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import app.ui2.BaseViewHolder;

public class MultiTypeAdapter<T, H extends BaseViewHolder<T>>
        extends MovableItemAdapter<T, H> {

    public final LinkedHashMap<Class<?>, ViewHolderFactory<?>> typeToFactory;

    public MultiTypeAdapter(ArrayList<T> items, @NonNull LinkedHashMap<Class<?>, ViewHolderFactory<?>> typeToFactroies) {
        // LinkedHashMap accepts a null key; the factory under it becomes the default, or null if
        // there is no such entry.
        super(items, (ViewHolderFactory<H>) typeToFactroies.get(null));

        typeToFactory = typeToFactroies;
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return RecyclerView.NO_POSITION;
        }

        T item = items.get(position);
        if (item == null || typeToFactory == null) {
            return RecyclerView.NO_POSITION;
        }

        Class<?> cls = item.getClass();

        // Walks up the hierarchy: if C extends B and only B is mapped, a C item gets B's type;
        // reaching past Object yields NO_POSITION (-1).
        while (typeToFactory.get(cls) == null) {
            cls = cls.getSuperclass();

            if (cls == null) {
                return RecyclerView.NO_POSITION;
            }
        }

        // The type is the key's insertion index: with keys [null, A, B], a B item gets type 2.
        int index = 0;

        Set<Class<?>> keys = typeToFactory.keySet();
        for (Class<?> itr : keys) {
            if (cls.equals(itr)) {
                return index;
            }

            index++;
        }

        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    public H onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Negative types, such as NO_POSITION, use the default factory.
        if (typeToFactory == null || viewType < 0 || viewType >= typeToFactory.size()) {
            return super.onCreateViewHolder(parent, viewType);
        }

        // values() iterates in the same order as keySet(), so this index finds the factory chosen
        // in getItemViewType.
        Object factory = typeToFactory.values().toArray()[viewType];

        try {
            if (factory instanceof ViewHolderFactory) {
                return ((ViewHolderFactory<H>) factory).createViewHolder(parent);
            }
        } catch (Exception e) {

            // A throwing factory is logged, and the holder then comes from the default factory.
            e.printStackTrace();
        }

        return super.onCreateViewHolder(parent, viewType);
    }
}
