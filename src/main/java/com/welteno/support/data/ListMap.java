package com.welteno.support.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

/**
 * List holding at most one element per id; dataMap maps each id to the element stored under it in
 * the list.
 */
public class ListMap<T extends IDEntity> extends ArrayList<T> {
    private Map<Long, T> dataMap;

	public Map<Long, T> getDataMap() {
		if(dataMap == null) {
			dataMap = new Hashtable<>();
        }
	
		return dataMap;
	}

	@Override
	public synchronized boolean add(T object) {
        // An element with the same id is removed first, so adding it again replaces the old one
        // instead of duplicating it.
        if(getDataMap().containsKey(object.getId())) {
            super.remove(getDataMap().get(object.getId()));
        }

		getDataMap().put(object.getId(), object);
        return super.add(object);
	}

	@Override
	public synchronized void add(int location, T object) {
        // An element with the same id is removed first; one that stood before location moves the
        // others down, so location is moved down with them.
        if(getDataMap().containsKey(object.getId())) {
            int index = super.indexOf(getDataMap().get(object.getId()));
            if(super.remove(getDataMap().get(object.getId())) && index < location) location--;
        }

		getDataMap().put(object.getId(), object);
        super.add(location, object);
	}

	/**
	 * Each element goes through add, so an id already stored, or repeated in the collection, is
	 * replaced and not duplicated.
	 */
	@Override
	public synchronized boolean addAll(Collection<? extends T> collection) {
		for(T object : collection) {
			add(object);
		}
		return !collection.isEmpty();
	}

	@Override
	public synchronized boolean remove(Object object) {
		if(object == null) {
		    return false;
        }
        else if(object instanceof IDEntity) {
            // Looked up by id, so a different object with the same id still removes the stored
            // element.
            IDEntity dataObject = getDataMap().remove(((IDEntity) object).getId());

            if(dataObject != null) {
                return super.remove(dataObject);
            }
            else {
                return false;
            }
        }
        else {
            return super.remove(object);
        }
	}
	
	@Override
	public synchronized T remove(int location) {
        // An out-of-range index throws here, before dataMap is touched.
        final T dataObject = super.remove(location);
		getDataMap().remove(dataObject.getId());
		return dataObject;
	}

	@Override
	public void clear() {
		getDataMap().clear();
		super.clear();
	}
	
}
