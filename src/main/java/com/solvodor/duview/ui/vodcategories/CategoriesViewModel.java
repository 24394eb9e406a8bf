/*
 * Loads the genre categories that match the current search query, category filter and kids-mode
 * setting, and publishes them through a LiveData as loading, then success or error. Each load
 * first reads a time-limited cache under a key built from those three values. Only if that yields
 * nothing non-empty does it fetch all categories, drop duplicates, and ask the feed for each one
 * whether it holds at least one entry, keeping the ones that do in their original order. The
 * constructor's state listener and setFilter trigger loads, and each new load disposes the one
 * still running.
 */
package com.solvodor.duview.ui.vodcategories;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.util.Pair;

import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.TimedCache;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.ui.vodcategories.paging.CategoryMetadata;
import com.solvodor.duview.ui.vodcategories.paging.PagedEntries;
import com.solvodor.duview.ui.vodcategories.paging.PagedResponse;
import com.solvodor.duview.utils.ActivityState;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.LoadState;
import com.solvodor.duview.utils.Resource;

import retrofit2.Retrofit;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class CategoriesViewModel {
    /**
     * Retrofit service bound to the feed URL; both the category list and the per-category peek
     * requests go through it.
     */
    private final VodCategoriesEndPoint endpoint;

    /**
     * Its value is null until the first load subscribes; the state listener and setFilter read its
     * status to decide whether to reload.
     */
    private MutableLiveData<Resource<List<CategoryMetadata>>> categoriesLiveData;
    private io.reactivex.disposables.Disposable disposable;

    /**
     * Both filter fields start empty, so the first setFilter with any non-empty value differs and
     * starts a load.
     */
    private String query = "";
    private String categoryFilter = "";
    private boolean ageRatingEnabled;

    public CategoriesViewModel(Retrofit retrofit, ActivityState settings) {
        categoriesLiveData = new MutableLiveData<>();
        String endpointUrl = AppConfig.getInstance().getFeedUrl();
        // Retrofit rejects a base URL whose path does not end in a slash, so one is appended when
        // missing, e.g. .../feed becomes .../feed/.
        if (!endpointUrl.endsWith("/")) {
            endpointUrl = endpointUrl + "/";
        }

        endpoint = retrofit.newBuilder()
                .baseUrl(endpointUrl)
                .build()
                .create(VodCategoriesEndPoint.class);

        // reload when the state becomes active and nothing was loaded yet or the last load failed
        settings.addListener(state -> {
            assert state != null;
            // The listener reloads only on becoming active with nothing loaded yet or after an
            // ERROR; a LOADING or SUCCESS value is left alone.
            if (state.isActive()) {
                if (categoriesLiveData.getValue() == null
                        || categoriesLiveData.getValue().status == LoadState.ERROR) {
                    loadCategories();
                }
            }
        });
    }

    public void setFilter(String query, String categoryFilter) {
        // Kids mode is read fresh on every call, so toggling it alone counts as a change and
        // forces a reload with the age-rating filter.
        boolean ageRatingEnabled = AuthData.loadCurrent().getKidsMode();
        // A repeat call with the same three values after a success, or while a load is running,
        // does nothing; an ERROR result always retries.
        if (!this.query.equals(query)
                || !this.categoryFilter.equals(categoryFilter)
                || this.ageRatingEnabled != ageRatingEnabled
                || (categoriesLiveData.getValue() != null
                    && categoriesLiveData.getValue().status == LoadState.ERROR)
                ) {
            this.query = query;
            this.categoryFilter = categoryFilter;
            this.ageRatingEnabled = ageRatingEnabled;
            loadCategories();
        }
    }

    public LiveData<Resource<List<CategoryMetadata>>> getCategories() {
        return categoriesLiveData;
    }

    private void loadCategories() {
        // Only one load runs at a time: disposing the earlier chain stops its callbacks from
        // writing a stale result into the LiveData.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }

        // cached categories first, otherwise the categories that have at least one entry
        final String key = cacheKey();
        // concat emits the cached list and then the network list; the filter drops empty lists and
        // first takes the first non-empty one, so a cache hit never subscribes to the network
        // part, and if both are empty an empty success is published. Categories are deduplicated
        // by title, then by lowercased full title without slashes. scan pairs each with an index
        // (the -1 seed is removed by skip), up to five peeks run at once, and sorting by index
        // restores the order the parallel peeks lose. The result is cached for 15 minutes.
        disposable =
                io.reactivex.Single.concat(
                        io.reactivex.Single.fromCallable(() -> TimedCache.getOrDefault(key, Collections.<CategoryMetadata>emptyList())),
                        endpoint.getCategories(query)
                                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                                .filter((Predicate<PagedEntries<CategoryMetadata>>) p -> p.getEntries() != null && !p.getEntries().isEmpty())
                                .map((io.reactivex.functions.Function<PagedEntries<CategoryMetadata>, List<CategoryMetadata>>) PagedEntries::getEntries)
                                .toObservable()
                                .flatMap(Observable::fromIterable)
                                .distinct((io.reactivex.functions.Function<CategoryMetadata, String>) CategoryMetadata::getTitle)
                                .distinct((io.reactivex.functions.Function<CategoryMetadata, String>) meta -> meta.getFullTitle().replace("/", "").toLowerCase())
                                .scan(new Pair<>(-1, (CategoryMetadata) null), (pair, categoryMetadata) ->
                                        new Pair<>(pair.first + 1, categoryMetadata))
                                .skip(1L)
                                .flatMap(pair -> endpoint
                                        .getCategoryPeek(buildPeekParams(pair.second))
                                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                        .filter((Predicate<PagedResponse>) r -> r.getTotalResults() > 0)
                                        .map((io.reactivex.functions.Function<PagedResponse, Pair<Integer, CategoryMetadata>>) response -> pair)
                                        .toObservable(), 5)
                                .observeOn(io.reactivex.schedulers.Schedulers.computation())
                                .sorted((p1, p2) -> p1.first - p2.first)
                                .map(pair -> pair.second)
                                .toList()
                                .doOnSuccess(m -> TimedCache.put(key, m, TimeUnit.MINUTES.toMillis(15)))
                )
                        .filter(m -> !m.isEmpty())
                        .first(Collections.emptyList())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnSubscribe((io.reactivex.functions.Consumer<io.reactivex.disposables.Disposable>) s -> categoriesLiveData.setValue(Resource.loading()))
                        .subscribeWith(new io.reactivex.observers.DisposableSingleObserver<List<CategoryMetadata>>() {
                            // Results are observed on the main thread, so setValue can be called
                            // directly.
                            @Override
                            public void onSuccess(List<CategoryMetadata> item) {
                                publishCategories(item);
                            }

                            public void publishCategories(List<CategoryMetadata> item) {
                                categoriesLiveData.setValue(Resource.success(item));
                            }

                            @Override
                            public void onError(Throwable error) {
                                // Only the message is kept; the ERROR status lets the state
                                // listener or the next setFilter retry.
                                categoriesLiveData.setValue(Resource.error(error.getMessage()));
                            }
                        });
    }

    /**
     * The byCategories value is scheme:fullTitle, plus a comma, the configured category scheme and
     * the filter id when one is set, e.g. genre:Movies/Drama,<category scheme>:42. In kids mode
     * the age rating is also limited by the ParentalControl server level.
     */
    private Map<String, String> buildPeekParams(CategoryMetadata metadata) {
        Map<String, String> queryParams = new HashMap<>();
        String categoryId = categoryFilter;
        String category = metadata.getScheme() + ":" + metadata.getFullTitle();
        String params = category;
        if (!AppUtils.isEmpty(categoryId)) {
            params += "," + AppConfig.getInstance().getCategoryScheme() + ":" + categoryId;
        }
        queryParams.put("byCategories", params);
        if (ageRatingEnabled) {
            queryParams.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }
        return queryParams;
    }

    /**
     * Example: query "cat", no filter and kids mode on give CATEGORY_cat__true.
     */
    private String cacheKey() {
        return String.format("CATEGORY_%s_%s_%s", query, categoryFilter, ageRatingEnabled);
    }

}
