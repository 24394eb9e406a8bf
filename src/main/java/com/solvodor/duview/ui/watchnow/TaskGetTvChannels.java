/*
 * Loads the live TV channel lists as one shared task that starts several HTTP sub-tasks and merges
 * their results into cached holders that other code reads. getInstance and addCallback queue
 * listeners under callbackLock. onExecute starts the all-channels request and, depending on stored
 * subscriptions and the parental level, the user channel, favorites and account requests. Each
 * sub-task reports back through onResult, which fills the display and map holders and counts
 * completions in finishTask; at the second completion taskCompleted notifies every queued listener
 * and clears the queue. A static working flag stops a new run while one is in progress, unless
 * that run started more than 20 seconds ago.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.MvpSearchResults;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.SubscriptionList;
import com.solvodor.duview.model.Tag;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts both as a Task and as the ResultListener of its own sub-tasks, so every sub-task result
 * comes back through onResult on this same instance.
 */
public class TaskGetTvChannels extends Task implements ResultListener {

	public static boolean debugEnabled = DebugLog.debugLogging;
	public static final String logTag = TaskGetTvChannels.class.getSimpleName();

	/**
	 * Shared by all callers: true from startWorking until stopWorking, but isWorking treats it as
	 * stale once 20000 ms have passed since workingStartTime.
	 */
	private static boolean working = false;
	private static long workingStartTime = 0;
	/**
	 * Created lazily by getInstance and reused afterwards; its filtered holder and mergeFavorites
	 * flag are re-read on every getInstance call.
	 */
	private static TaskGetTvChannels instance = null;
	/**
	 * Listeners waiting for the next completion; taskCompleted clears the list after notifying
	 * them, so each registration is answered once.
	 */
	private static List<ResultListener> callbacks = Collections.synchronizedList(new ArrayList<ResultListener>());
	/**
	 * Guards the callback list and the working state across getInstance, addCallback,
	 * removeCallbackAndNotify, onExecute and taskCompleted.
	 */
	private static TaggedLock callbackLock = new TaggedLock("TaskGetTvChannels callbackLock");

	/**
	 * Receives the final channel page from publishChannels.
	 */
	private MvpObject2 filteredChannelsHolder;
	private CachedRequestTask channelsTask = null;
	private HttpTask favoritesTask = null;
	private CachedRequestTask allChannelsTask = null;
	private HttpTask accountTask = null;

	private WhatsOnNowTask accountInfo = null;
	private CachedRequestTask pendingTask = null;
	private boolean mergeFavorites = true;
	/**
	 * Counts finished sub-tasks for the current run; reset to 0 by startWorking, by a stale
	 * isWorking check and when finishTask reaches 2.
	 */
	private int finishedTaskCount = 0;

	private MvpObject2 userChannelsHolder;

	private MvpObject2  mapPackageHolder;
	private MvpObject2 mapGenreHolder;
	private MvpObject2 mapCountryHolder;
	private MvpObject2 mapLanguageHolder;

	private MvpObject2 displayPackageHolder;
	private MvpObject2 displayGenreHolder;
	private MvpObject2 displayCountryHolder;
	private MvpObject2 displayLanguageHolder;

	/**
	 * Keyed by subscribed package name; the three maps below are keyed by category tag name. All
	 * four are TreeMaps, so keys come out sorted.
	 */
	private Map<String, MvpPage<Video>> genericChannelMap;
	private Map<String, MvpPage<Video>> genericCategoryMap;
	private Map<String, MvpPage<Video>> countryCategoryMap;
	private Map<String, MvpPage<Video>> languageCategoryMap;

	private MvpObject2 favoritesHolder;
	private MvpObject2 favoritesMediaHolder;
	private MvpObject2 channelsHolder;
	private MvpObject2 channelsMapHolder;
	private MvpObject2 allChannelsHolder;

	private TaskGetTvChannels(ResultListener listener, MvpObject2 channelsHolder, boolean mergeFavorites) {
		super(listener);
		if (debugEnabled) {
			DebugLog.logDebugValue(logTag, this, "ctor()");
		}
		this.mergeFavorites = mergeFavorites;
		this.filteredChannelsHolder = channelsHolder;
	}

	/**
	 * On the first call creates the instance; on later calls refreshes the filtered holder and
	 * favorites flag from the current AuthData, so a changed login takes effect on the next run. A
	 * non-null listener is queued; a null one, as passed from addCallback, only returns the
	 * instance.
	 */
	public static TaskGetTvChannels getInstance(ResultListener listener) {
		callbackLock.lockWithMessage("getInstance read");
		try {
			DebugLog.logDebug(logTag, "::getInstance   getting new Instance ");
			if (instance == null) {
				DebugLog.logDebug(logTag, "::getInstance   creating new Instance");
				MvpObject2 channelsHolder = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
				instance = new TaskGetTvChannels(listener, channelsHolder, AuthData.loadCurrent().getFavoritesEnabled());
			} else {
				instance.filteredChannelsHolder = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
				instance.mergeFavorites = AuthData.loadCurrent().getFavoritesEnabled();
				DebugLog.logDebug(logTag, "::getInstance   instance created");

			}
			DebugLog.logDebug(logTag, "::getInstance   adding to callback list");
			if (listener != null) {
				callbacks.add(listener);
			}
		} finally {
			callbackLock.unlockWithMessage("getInstance read");
		}
		return instance;
	}

	public static void addCallback(ResultListener callback, boolean force) {
		callbackLock.lockWithMessage("addCallback read");
		try {
			// Queued while a run is in progress or when forced; otherwise the callback is answered
			// at once with the existing instance and no fetch is started.
			if (working || force) {
				callbacks.add(callback);
			} else {
				callback.onResult(getInstance(null), false);
			}
		} finally {
			callbackLock.unlockWithMessage("addCallback read");
		}
	}

	//Thread safe
	public static void removeCallback(ResultListener callback) {
		removeCallbackAndNotify(callback, false);
	}

	/**
	 * With notify set, the callback also gets onResult with the current static instance right
	 * after it is removed.
	 */
	public static void removeCallbackAndNotify(ResultListener callback, boolean notify) {
		callbackLock.lockWithMessage("removeCallback remove");
		try {
			callbacks.remove(callback);
			if (notify) {
				callback.onResult(instance, false);
			}
		} finally {
			callbackLock.unlockWithMessage("removeCallback remove");
		}
	}

	@Override
	protected void onReset() {
		if (debugEnabled) {
			DebugLog.logDebugValue(logTag, this, "resetData");
		}
	}

	@Override
	protected void onExecute() {
		if (debugEnabled) {
			DebugLog.logDebugValue(logTag, this, "onExecute");
		}
		try {
			callbackLock.lockWithMessage("onExecute");
			// isWorking may clear a stale working flag, so this branch also runs when a previous
			// run got stuck for more than 20 seconds.
			if (!isWorking()) {
				this.setError((TypedValue2)null);
				DebugLog.logDebug(logTag, "::onExecute  executing task");
				startWorking();
				// Holders are looked up or created in a shared cache under config keys or fixed
				// names, so other screens reading the same keys see what this task stores.
				this.favoritesHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
				this.favoritesMediaHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites.media"));
				this.channelsHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels"));
				this.allChannelsHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels.ALL"));
				this.userChannelsHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels.ALL.User"));

				this.displayCountryHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_COUNTRY");
				this.displayGenreHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_GENRE");
				this.displayLanguageHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_LANGUAGE");
				this.displayPackageHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_PACKAGE");

				this.mapCountryHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_COUNTRY");
				this.mapGenreHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_GENRE");
				this.mapLanguageHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_LANGUAGE");
				this.mapPackageHolder = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_PACKAGE");
				
				
				this.channelsMapHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));

				// The all-channels request always starts; getUserChannels then decides which
				// user-specific requests to add.
				startAllChannelsTask();
				getUserChannels();
			} else {
				DebugLog.logDebug(logTag, "::onExecute   will not execute due to still working");
			}
		} finally {
			callbackLock.unlockWithMessage("onExecute");
		}
	}

	private void startAllChannelsTask() {
		this.setError((TypedValue2)null);

		// Asks for up to 500 LiveTV or FreeTV channels sorted by lineUpId; the result is stored in
		// allChannelsHolder.
		RequestParams params = new RequestParams("1.2", "cjson");
		params.put("byCategories", "content:LiveTV|content:FreeTV");
		params.setRange(1, 500);
		params.setSort(":lineUpId");
		params.put("types", "none");
		allChannelsTask = new CachedRequestTask<Video>(this, Video.class, PagedFeed.class, AppConfig.getInstance().getChannelsFeedUrl(), params, this.allChannelsHolder, -1);
		runSubTask(allChannelsTask);

	}

	/**
	 * Without stored subscriptions a signed-in user only fetches account info, and
	 * applyAccountPackages later stores the packages and calls back here. With subscriptions and a
	 * known parental level it requests channels and favorites, plus account info to detect changed
	 * packages. If kids mode still lacks a parental level, listeners are notified straight away
	 * even though the all-channels request may still be running.
	 */
	private void getUserChannels() {
		if (AuthData.loadCurrent().getActiveSubscriptions() == null) {
			if (!AuthData.loadCurrent().getAnonymous()) {
				requestAccountInfo();
			} else {
				DebugLog.logError(logTag, "TaskGetTvChannels::getUserChannels something happened with the annonymous hardcoded subcription packages and they are missing.");
			}
		} else {
			if (canLoadUserChannels()) {
				requestChannels(true);
				requestAccountInfo();
			} else {

				DebugLog.logDebug(logTag, "TaskGetTvChannels::getUserChannels the parental pin is not retrieved so will do nothing. The task will be restarted when the parental pin sis retrieved");
				finishedTaskCount = 0;
				taskCompleted();
			}
		}
	}
	
	/**
	 * Sends the token and subscriptions account; onResult passes the returned SubscriptionList to
	 * applyAccountPackages. Anonymous users send nothing.
	 */
	private void requestAccountInfo() {
		if (!AuthData.loadCurrent().getAnonymous()) {
			AuthData auth = AuthData.loadCurrent();
			RequestParams params = new RequestParams("1.1");
			params.put("token", auth.getToken());
			params.put("account", AppConfig.getInstance().getSubscriptionsAccount());
			this.accountTask = new HttpTask(this, SubscriptionList.class, AppConfig.getInstance().getSubscriptionsUrl(), params);
			runSubTask(accountTask);
		}
	}

	/**
	 * Builds the category filter from the active packages: with packages A and B it becomes
	 * "content:LiveTV|content:FreeTV,|Package:A|Package:B". Kids mode adds an ageRating filter
	 * built from the server parental level.
	 */
	public void requestChannels(boolean all) {
		int serverLevel = ParentalControl.getInstance().getServerLevel();
		
		AuthData auth = AuthData.loadCurrent();
		RequestParams params = new RequestParams("1.2", "cjson");
		if (auth.getKidsMode()) {
			params.put("byCustomValue", "{ageRating}{~" + serverLevel + "}");
		}

		StringBuilder sb = new StringBuilder("content:LiveTV|content:FreeTV");
		sb.append(",");
		
		// getActiveSubscriptions must be non-null here; getUserChannels only calls this after
		// checking that.
		for (String pkg : auth.getActiveSubscriptions()) {
			sb.append("|");
			sb.append("Package");
			sb.append(":");
			sb.append(pkg);
		}

		// With all false the channel request is skipped and only favorites are refreshed for a
		// signed-in user.
		if (all) {
			params.put("byCategories", sb.toString());
			params.setRange(1, 500);
			params.setSort(":lineUpId");
			params.put("types", "none");

			this.channelsTask = new CachedRequestTask<Video>(this, Video.class, PagedFeed.class, AppConfig.getInstance().getChannelsFeedUrl(), params, this.channelsHolder, -1);
			runSubTask(this.channelsTask);
		}

		// if not anonymous prepare the get favorites
		if (!auth.getAnonymous()) {
			RequestParams paramsFav = new RequestParams("1.1", "cjson");
			paramsFav.put("account", AppConfig.getInstance().getFavoritesAccount());
			paramsFav.put("method", "get");
			paramsFav.put("byCategories", sb.toString());
			paramsFav.put("token", AuthData.loadCurrent().getToken());
			paramsFav.setRange(1, 500);
			this.favoritesTask = new HttpTask(this, ChannelList.class, AppConfig.getInstance().getFavoritesUrl(), paramsFav);
			runSubTask(this.favoritesTask);
		}
	}

	/**
	 * Points the inherited listener at each queued callback in turn and runs the base completion
	 * once for each, so every listener gets the same result. Then clears the queue and the working
	 * flag while still holding the lock.
	 */
	@Override
	protected void taskCompleted() {
		callbackLock.lockWithMessage("taskCompleted read & clear");
		try {
			DebugLog.logDebug(logTag, "TaskGetTvChannels::taskCompleted   CompletedTask");
			for (ResultListener callback : callbacks) {
				DebugLog.logDebug(logTag, "TaskGetTvChannels::taskCompleted   anouncing a listener");
				this.listener = callback;
				super.taskCompleted();
			}
			this.listener = null;
			DebugLog.logDebug(logTag, "TaskGetTvChannels::taskCompleted   clearing listener list");
			callbacks.clear();
			stopWorking();
		} finally {
			callbackLock.unlockWithMessage("taskCompleted read & clear");
		}
		DebugLog.logDebug(logTag, "TaskGetTvChannels::taskCompleted   CompletedTask has completed");
	}

	@Override
	public Object getResult() {
		if (debugEnabled) {
			DebugLog.logDebugValue(logTag, this, "getReturnData");
		}
		// Returns the user channel holder, not the filtered page written by publishChannels.
		return this.channelsHolder;
	}

	/**
	 * Rebuilds the content-id map of all channels in channelsMapHolder and collects the channels
	 * whose id is in the favorites list, marked selected, into a new page kept in
	 * favoritesMediaHolder. It then drops favorite ids with no matching channel.
	 */
	private MvpPage<Video> filterFavorites(MvpPage<Video> all) {
		// create FavoriteMedia
		Map<String, Video> map = (Map<String, Video>) this.channelsMapHolder.getValue();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, Video>());
			this.channelsMapHolder.setValue(map);
		}
		MvpPage<Video> favoritesCurrentPageList = new MvpPage<Video>(Video.class, PagedFeed.class);
		synchronized (map) {
			map.clear();
			Video media;
			String itemId;
			ItemList<String> favoritesIds = (ItemList<String>) favoritesHolder.getValue();
			// getCurrentPage is used as the item count bound here and in the other loops over a
			// page.
			for (int i = 0; i < all.getCurrentPage(); i++) {
				media = all.getItem(i);
				if (media != null) {
					map.put(media.getContentId(), media);
					if (favoritesIds != null && favoritesIds.contains(media.getContentId())) {
						// user already has allowd this
						media.setSelected(true);
						favoritesCurrentPageList.addItem(media);
					}
				}
			}

			// iterate through favorites ids list and look for any items not
			// selected and remove
			if (favoritesIds != null) {
				for (int i = 0; i < favoritesIds.size(); i++) {
					itemId = favoritesIds.get(i);
					boolean found = false;
					for (int j = 0; j < all.getCurrentPage() && !found; j++) {
						media = all.getItem(j);
						found = media != null && itemId.equals(media.getContentId());
					}
					if (!found) {
						// Stepping i back keeps the next id from being skipped: for ids [a, x, b]
						// with x missing, x is removed at i=1, i goes to 0 and the loop moves on
						// to b at 1.
						favoritesIds.remove(i);
						i--;
					}
				}
			}
		}
		this.favoritesMediaHolder.setValue(favoritesCurrentPageList);
		return favoritesCurrentPageList;
	}

	/**
	 * Fills AuthData's channel map only when it is empty; once filled, later runs leave it
	 * unchanged even if the channel list differs.
	 */
	private void saveChannelMap(MvpPage<Video> all) {
		AuthData auth = AuthData.loadCurrent();
		Map<String, Video> channelMap = new HashMap<String, Video>();
		boolean channelMapFilled = auth.getChannelMap().size() != 0;
		synchronized (channelMap) {
			channelMap.clear();
			Video media;
			for (int i = 0; i < all.getCurrentPage(); i++) {
				media = all.getItem(i);
				if (media != null && !channelMapFilled) {
					channelMap.put(media.getContentId(), media);
				}
			}
			if (!channelMapFilled) {
				auth.setChannelMap(channelMap);
			}
		}
	}

	/**
	 * Without subscriptions it asks for account info. If the all-channels list is not loaded yet
	 * it starts that request; otherwise it derives the user channels locally through
	 * updateUserChannels.
	 */
	private void refreshChannels() {
		if (AuthData.loadCurrent().getActiveSubscriptions() == null) {
			this.requestAccountInfo();
		} else {
			if (this.allChannelsHolder.getValue() == null) {
				startAllChannelsTask();
			} else {
				updateUserChannels();
			}
		}
	}

	/**
	 * Keeps channels that carry at least one package tag found in the active subscriptions, and
	 * stores them in userChannelsHolder.
	 */
	private void updateUserChannels() {
		Set<String> activeSubscriptionList = AuthData.loadCurrent().getActiveSubscriptions();
		ItemList<Video> list = ((MvpPage<Video>) this.allChannelsHolder.getValue()).getItems();
		MvpPage<Video> userChannels = new MvpPage<Video>(Video.class, PagedFeed.class);
		for (Video  v : list) {
			if (hasSubscribedPackage(v, activeSubscriptionList)) {
				userChannels.addItem(v);
			}
		}
		this.userChannelsHolder.setValue(userChannels);
	}
	/**
	 * Groups the channels by generic, country and language category tags and by subscribed
	 * package. Each grouping goes into its display holder wrapped in a ProgramEntryList, and into
	 * its map holder as the raw map. Old maps are cleared before new ones replace them, so
	 * anything still holding the previous maps sees them emptied.
	 */
	private void populateDisplayMaps(MvpPage<Video> all) {
		MvpPage<Video> tmp;
		Video pc;
		if(genericCategoryMap!=null){
			genericCategoryMap.clear();
		}
		if(genericChannelMap!=null){
			genericChannelMap.clear();
		}
		if(countryCategoryMap!=null){
			countryCategoryMap.clear();
		}
		if(languageCategoryMap!=null){
			languageCategoryMap.clear();
		}

		genericChannelMap = new TreeMap<String, MvpPage<Video>>();
		genericCategoryMap = new TreeMap<String, MvpPage<Video>>();
		countryCategoryMap = new TreeMap<String, MvpPage<Video>>();
		languageCategoryMap = new TreeMap<String, MvpPage<Video>>();

		AuthData auth = AuthData.loadCurrent();
		for (
				int i = 0 ; i<all.getCurrentPage(); i++) {
			pc = all.getItem(i);
			addToCategoryMap(pc, genericCategoryMap, "generic");
			addToCategoryMap(pc, countryCategoryMap, "country");
			addToCategoryMap(pc, languageCategoryMap, "language");
			
			// A channel in several subscribed packages is added under each of those package keys.
			for (String pckg : auth.getActiveSubscriptions()) {
				if (pc!=null && pc.getPackages().contains(pckg)) {
					tmp = genericChannelMap.get(pckg);
					if (tmp == null) {
						tmp = new MvpPage<Video>(Video.class, MvpSearchResults.class);
						genericChannelMap.put(pckg, tmp);
					}
					tmp.addItem(pc);					
				}
			}
		}
		
		ProgramEntryList nel = new ProgramEntryList();
		nel.loadChannels(genericCategoryMap);
		displayGenreHolder.setValue(nel);
		
		nel = new ProgramEntryList();
		nel.loadChannels(genericChannelMap);
		displayPackageHolder.setValue(nel);
		
		nel = new ProgramEntryList();
		nel.loadChannels(countryCategoryMap);
		displayCountryHolder.setValue(nel);
		
		nel = new ProgramEntryList();
		nel.loadChannels(languageCategoryMap);
		displayLanguageHolder.setValue(nel);

		//map
		mapCountryHolder.setValue(countryCategoryMap);
		mapGenreHolder.setValue(genericCategoryMap);
		mapLanguageHolder.setValue(languageCategoryMap);
		mapPackageHolder.setValue(genericChannelMap);
	}
	/**
	 * The tag scheme must equal the given scheme after lowercasing, so "Country" matches
	 * "country". A channel with two matching tags lands in two pages.
	 */
	private void addToCategoryMap(Video dc, Map<String, MvpPage<Video>>  categoryMap, String scheme) {
		Tag tag;
		MvpPage<Video> tmp;
		List<Tag> categories = dc.getCategories();
		String key;
		for (int j = 0; j < categories.size(); j++) {
			tag = categories.get(j);
			if (tag !=null && tag.getScheme().toLowerCase().equals(scheme)) {
				key = tag.getName();
				tmp = categoryMap.get(key);
				if (tmp == null) {
					tmp = new MvpPage<Video>(Video.class, MvpSearchResults.class);
					categoryMap.put(key, tmp);							
				} 
				tmp.addItem(dc);
			}
		}		
	}
	/**
	 * Anonymous path: maps every non-null channel by content id and returns a page of the same
	 * channels, with no favorites marking.
	 */
	private MvpPage<Video> copyChannelsToMap(MvpPage<Video> all) {
		Map<String, Video> map = (Map<String, Video>) this.channelsMapHolder.getValue();
		if (map == null) {
			map = Collections.synchronizedMap(new HashMap<String, Video>());
			this.channelsMapHolder.setValue(map);
		}
		MvpPage<Video> videList = new MvpPage<Video>(Video.class, PagedFeed.class);
		synchronized (this.channelsMapHolder) {
			map.clear();
			Video media;
			for (int i = 0; i < all.getCurrentPage(); i++) {
				media = all.getItem(i);
				if (media != null) {
					map.put(media.getContentId(), media);
					videList.addItem(media);
				}
			}
			return videList;
		}
	}

	/**
	 * Signed-in users always get favorites recomputed, but the published page becomes the
	 * favorites page only when mergeFavorites is on.
	 */
	private void publishChannels() {
		MvpPage<Video> channelPage = (MvpPage<Video>) channelsHolder.getValue();
		if (!AuthData.loadCurrent().getAnonymous()) {
			// all channels recieved update the channels
			MvpPage<Video> favoritesPage = this.filterFavorites(channelPage);
			if (this.mergeFavorites) {
				channelPage = favoritesPage;
			}
		} else {
			channelPage = this.copyChannelsToMap(channelPage);
		}
		// Sets the page value to the item count, which is the bound the page loops in this class
		// use.
		channelPage.setPage(channelPage.getSize());
		this.populateDisplayMaps(channelPage);

		try {
			this.filteredChannelsHolder.setValue(channelPage);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Any sub-task error counts as one completion with the error set. The channel and all-channels
	 * results each count once, so these two normally make up the two completions. A favorites
	 * result is only stored, and an account result only applies packages.
	 */
	@Override
	public void onResult(Task task, boolean instant) {
		super.onResult(task, instant);
		if (task.hasError()) {
			// error returned by the task
			finishWithError(task.getError());
			return;
		}
		if (!AuthData.loadCurrent().getAnonymous()) {
			// A stored favorites result is only used when the channel result is published. If
			// channels arrive first, publishChannels filters against whatever favoritesHolder held
			// before.
			if (task == this.favoritesTask) {
				if (this.favoritesTask.getResult() == null) {
					// no result from the task so finish it
					DebugLog.logError(logTag, "::OnReturnFromTask no data returned by the favorites task");
					finishTask();
					return;
				} else {
					// update favorites for our taskParams
					this.favoritesHolder.setValue(this.favoritesTask.getResult());
					return;
				}

			} else if (task == this.channelsTask) {
				if (this.channelsHolder.getValue() == null) {
					this.finishWithError(new TypedValue2(TypedValue2.Origin.Http));
				} else {
					this.publishChannels();
					this.finishTask();
				}
			} else if (task == this.allChannelsTask) {
				if (this.allChannelsHolder.getValue() == null) {
					this.finishWithError(new TypedValue2(TypedValue2.Origin.Http));
				} else {
					// Saves the channel map, then refreshChannels; with subscriptions present this
					// only rebuilds the user channels from the list just loaded.
					this.saveChannelMap((MvpPage<Video>) this.allChannelsHolder.getValue());
					refreshChannels();
					this.finishTask();
				}
			} else if (task == accountTask) {
				SubscriptionList list = (SubscriptionList) accountTask.getResult();
				this.applyAccountPackages(list);
			}
		} else {
			// Anonymous users never start account or favorites requests, so only the two channel
			// results are handled.
			if (task == this.channelsTask) {
				if (this.channelsHolder.getValue() == null) {
					this.finishWithError(new TypedValue2(TypedValue2.Origin.Http));
				} else {
					this.publishChannels();
					this.finishTask();
				}
			} else if (task == this.allChannelsTask) {
				if (this.allChannelsHolder.getValue() == null) {
					this.finishWithError(new TypedValue2(TypedValue2.Origin.Http));
				} else {
					this.saveChannelMap((MvpPage<Video>) this.allChannelsHolder.getValue());
					refreshChannels();
					this.finishTask();
				}
			}
		}

	}

	/**
	 * Skips when the stored set is non-empty and has the same size and members as the returned
	 * list, or when the returned list is empty. Stored {A,B} with returned {B,A} is skipped;
	 * returned {A,C} is stored, and the channel requests run again.
	 */
	private void applyAccountPackages(SubscriptionList list) {
		// Only reload when the account returned packages that differ from the
		// ones already set on the user
		AuthData auth = AuthData.loadCurrent();
		if (!((auth.getActiveSubscriptions() != null && auth.getActiveSubscriptions().size() != 0 && list.getSubscriptions().size() == auth.getActiveSubscriptions().size() && list.getSubscriptions().containsAll(
				auth.getActiveSubscriptions())) || list.getSubscriptions().size() == 0)) {
			auth.setSubscriptions(list.getSubscriptions());
			this.getUserChannels();
			this.refreshChannels();
		}
	}

	/**
	 * Accepts a valid tag whose scheme contains "package" in any case, such as "Package" or
	 * "packages", and whose name is exactly one of the subscribed packages.
	 */
	private static boolean hasSubscribedPackage(Video pc, Set<String> subscribedPackages) {
		if (pc.getCategories() != null) {
			for (Tag cat : pc.getCategories()) {
				if (cat.isValid() && cat.getScheme().toLowerCase().contains("package") && subscribedPackages.contains(cat.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Only a signed-in user in kids mode can be blocked here.
	 */
	private Boolean canLoadUserChannels() {
		int serverLevel = ParentalControl.getInstance().getServerLevel();
		
		AuthData auth = AuthData.loadCurrent();
		boolean canExecute = true;

		if (!auth.getAnonymous() && auth.getKidsMode()) {
			// a server level of 10000 means no parental level is available yet
			if (serverLevel == 10000) {
				DebugLog.logDebug(logTag, "::getUserChannels will have to delay the user channels retrieval due to no parental level");
				canExecute = false;
			}
		}
		return canExecute;
	}
	/**
	 * Returns true only while working is set and the run started less than 20000 ms ago. A stale
	 * run is forgotten by clearing the flag and the counter, which lets onExecute start again.
	 */
	private boolean isWorking() {
		DebugLog.logDebug(logTag, "TaskGetTvChannels::isWorking ");
		boolean result = false;
		if (working == false) {
			// thread is not working an that is ok
			DebugLog.logDebug(logTag, "TaskGetTvChannels::isWorking  working " + working);
		} else {
			if ((workingStartTime + 20000) < System.currentTimeMillis()) {
				DebugLog.logDebug(logTag, "TaskGetTvChannels::isWorking  workingStartTime + WORKING_TIME_LIMIT < System.currentTimeMillis() " + ((workingStartTime + 20000) < System.currentTimeMillis()));
				// webservice working too much should reset and start over
				DebugLog.logError(logTag, "::isWorking Thread worked too much with no result. Will restart ir");
				working = false;
				finishedTaskCount = 0;
			} else {
				DebugLog.logDebug(logTag, "TaskGetTvChannels::isWorking  true ");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Resets the counter and stamps the start time that isWorking measures against.
	 */
	private void startWorking() {
		DebugLog.logDebug(logTag, "TaskGetTvChannels::startWorking ");
		working = true;
		this.finishedTaskCount = 0;
		workingStartTime = System.currentTimeMillis();
	}

	private void stopWorking() {
		DebugLog.logDebug(logTag, "TaskGetTvChannels::stopWorking ");
		working = false;
	}

	/**
	 * The run completes on the second call; the counter then goes back to 0 for the next run.
	 */
	private void finishTask() {
		DebugLog.logDebug(logTag, "TaskGetTvChannels::finishTask ");
		this.finishedTaskCount++;
		if (finishedTaskCount == 2) {
			DebugLog.logDebug(logTag, "TaskGetTvChannels::finishTask returned from all the necessaryy tasks. Will complete this task");
			finishedTaskCount = 0;
			taskCompleted();
		} else {
			DebugLog.logDebug(logTag, "TaskGetTvChannels::finishTask returned from a task but not all task have ended so do not finish");
		}
	}

	/**
	 * The error is set before counting, so it is already in place if this call completes the task.
	 */
	private void finishWithError(TypedValue2 error) {
		this.setError(error);
		this.finishTask();
	}

}
