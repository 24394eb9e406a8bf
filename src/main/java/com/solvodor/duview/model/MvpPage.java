/*
 * A typed list of items paired with a PagedResponse that holds the paging fields and names the
 * JSON key of the entries array. readJson fills the template and the items from that key, and
 * writeJson writes both back the same way. setPage stores the page number in the template's
 * total-results field, and getCurrentPage reads it from there.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class MvpPage<TemplateType>  implements JsonPersistable {

    private Class itemClass;
    private ItemList<TemplateType> items;
    private PagedResponse template;

    /**
     * The template class needs an accessible no-argument constructor; if creating it fails, the
     * stack trace is printed and template stays null.
     */
    public MvpPage(Class itemClass, Class pagedTemplateClass) {
        items = new ItemList<TemplateType>(this.itemClass);
        this.itemClass = itemClass;
        try {
            template =(PagedResponse)pagedTemplateClass.newInstance();
        } catch (InstantiationException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
        items = new ItemList<TemplateType>(itemClass);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugLog.logDebugValue("MvpPage", this, "finalize");
        items.clearItems();
        items = null;
        super.finalize();
    }

    public TemplateType getItem(int index){
        if(index >= 0 && index < items.size()){
            return items.getItem(index);
        }
        return null;
    }

    public void addItem(TemplateType item){
        items.add(item);
    }

    public boolean removeItem(Object item) {
        return items.remove(item);
    }

    public int getSize() {
        return items.size();
    }

    public int getCurrentPage() {
        return template.getTotalResults();
    }

    public ItemList<TemplateType> getItems() {
        return items;
    }

    public void setPage(int pageNumber) {
        template.setTotalResults(pageNumber);
    }

    @Override
    public void readJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        String entriesKey = template.getEntriesKey();
        // Without the entries key, the page becomes one default item of the item class, with total
        // results and start index set to 1, and the template reads nothing from the JSON.
        if(json.has(entriesKey)) {
            template.readJson(json,key);
            items.readJson(json, entriesKey);
        }else{
            template.setTotalResults(1);
            template.setStartIndex(1);
            TemplateType item = (TemplateType)itemClass.newInstance();
            items.add(item);
        }
    }

    @Override
    public void writeJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        template.writeJson(json, key);
        items.writeJson(json, template.getEntriesKey());
    }

    /**
     * Returns the text {error} when writing throws.
     */
    @Override
    public String toJsonString() {
        JSONObject json = new JSONObject();
        String jsonString = "{error}";
        try {
            writeJson(json, null);
            jsonString = json.toString();
        }catch(Exception ex) {
        }
        return jsonString;
    }

    public boolean hasPage(int pageNumber) {
        return template.isInPage(pageNumber);
    }

    /**
     * Builds a new page of the same item and template classes holding the same item references;
     * the paging values start fresh in the new template.
     */
    public MvpPage copy(){
        MvpPage result = new MvpPage(itemClass, template.getClass());
        result.getItems().addAll(getItems());
        return result;
    }

    public int indexOf(TemplateType item) {
        return items.indexOf(item);
    }

    public void sort(Comparator comparator) {
        items.sort(comparator);
    }
}
