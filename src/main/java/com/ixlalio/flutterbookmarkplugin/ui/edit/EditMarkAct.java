/*
 * Lets the user choose tags for a bookmark, either a new one or an existing one. onCreate reads
 * the URL, marker id and create flag from the intent and preloads the selection. For a new mark on
 * the last marked host it uses the last selected names; when editing, the view model loads the
 * marker's tags into the set. It then loads the tag list. Each list update is sorted so names in
 * the priority_ids preference come first, and it is copied into the tags list that TagAdapter
 * shares with selectedNames. A successful save moves the selected names to the front of the
 * priority list, stores at most six and closes the screen.
 */
package com.ixlalio.flutterbookmarkplugin.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixlalio.flutterbookmarkplugin.R;
import com.ixlalio.flutterbookmarkplugin.entity.TagEntity;
import com.ixlalio.flutterbookmarkplugin.ui.BaseActivity;
import com.ixlalio.flutterbookmarkplugin.ui.category.AddCategoryAct;
import com.ixlalio.flutterbookmarkplugin.utils.DrawableUtils;
import com.ixlalio.flutterbookmarkplugin.utils.Preference;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class EditMarkAct extends BaseActivity {
    /**
     * Static entry point other code uses to open this screen with its intent extras.
     */
    public static final Launcher Companion = new Launcher(null);
    public HashMap<Integer, View> viewCache;
    /**
     * Built over the same tags list and selectedNames set the activity changes, so after
     * notifyDataSetChanged it shows their current contents.
     */
    public final TagAdapter adapter;
    /**
     * 0 when the intent carries no marker_id extra.
     */
    public long markerId;
    /**
     * Tag names ordered by how recently they were saved, loaded from the priority_ids preference
     * and used to sort the tag list.
     */
    public final LinkedList<String> priorityIds = new LinkedList<>();
    /**
     * Names of the selected tags, filled from preferences, from loadMarkerTags and from
     * AddCategoryAct results, and passed to saveMarkerTags.
     */
    public final HashSet<String> selectedNames = new HashSet<>();
    public final ArrayList<TagEntity> tags = new ArrayList<>();
    public String url;
    public final Lazy viewModelLazy = LazyKt.lazy(LazyThreadSafetyMode.NONE, new EditMarkViewModelInitializer(this, null, null));

    public static final class Launcher {
        public Launcher() {
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * With a null context nothing is started.
         */
        public final void start(Context context, Long markerId, String url, boolean isCreate, long[] selectCategoryIds) {
            if (context != null) {
                Intent intent = new Intent(context, EditMarkAct.class);
                intent.putExtra("marker_id", markerId);
                intent.putExtra("url", url);
                intent.putExtra("isCreate", isCreate);
                intent.putExtra("select_category_ids", selectCategoryIds);
                context.startActivity(intent);
            }
        }

        // Uses the default value for every argument whose bit is set in mask.
        public static void startDefault(Launcher launcher, Context context, Long markerId, String url, boolean isCreate, long[] selectCategoryIds, int mask, Object marker) {
            // For example, mask 24 sets bits 8 and 16, so isCreate becomes true and
            // selectCategoryIds null while markerId and url pass through unchanged.
            launcher.start(context, (mask & 2) != 0 ? Long.valueOf(0L) : markerId, (mask & 4) != 0 ? null : url, (mask & 8) != 0 ? true : isCreate, (mask & 16) != 0 ? null : selectCategoryIds);
        }
    }

    public EditMarkAct() {
        ArrayList<TagEntity> arrayList = this.tags;
        HashSet<String> hashSet = this.selectedNames;
        // Field initializers run before this body, so both collections already exist when the
        // adapter receives them.
        this.adapter = new TagAdapter(arrayList, hashSet);
    }

    // Looks up views by id once and caches them.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(id, findViewById);
        return findViewById;
    }

    public final ArrayList<TagEntity> getTags() {
        return this.tags;
    }

    public final EditMarkViewModel getViewModel() {
        Lazy lazy = this.viewModelLazy;
        return (EditMarkViewModel) lazy.getValue();
    }

    public final void readIntentExtras() {
        this.url = getIntent().getStringExtra("url");
        this.markerId = getIntent().getLongExtra("marker_id", 0);
        // A missing isCreate extra counts as editing, which loads the marker's tags instead of the
        // remembered selection.
        boolean booleanExtra = getIntent().getBooleanExtra("isCreate", false);
        String lastHost = (String) new Preference<>("last_marked_host", "").get();
        String savedPriorityIds = (String) new Preference<>("priority_ids", "").get();
        // The empty check matters because splitting an empty string yields one empty piece, which
        // would add an empty name.
        if (savedPriorityIds.length() > 0) {
            for (String priorityId : StringsKt.split(savedPriorityIds, new String[]{","}, false, 0)) {
                this.priorityIds.add(priorityId);
            }
        }
        Uri uri = Uri.parse(this.url);
        // Remembered names are reused only for a new mark whose URL host equals the last marked
        // host.
        if (booleanExtra) {
            if (lastHost.length() > 0) {
                if (lastHost.equals(uri.getHost())) {
                    String lastSelectedIds = (String) new Preference<>("last_selected_ids", "").get();
                    if (lastSelectedIds.length() > 0) {
                        for (String selectedId : StringsKt.split(lastSelectedIds, new String[]{","}, false, 0)) {
                            this.selectedNames.add(selectedId);
                        }
                    }
                }
            }
        } else {
            // When editing, the view model is given the shared set to fill with this marker's
            // tags.
            getViewModel().loadMarkerTags(this.markerId, this.selectedNames);
        }
    }

    public final void setupViews() {
        ConstraintLayout constraintLayout = (ConstraintLayout) findCachedViewById(R.id.root_view);
        constraintLayout.setBackground(DrawableUtils.Companion.createCornerDrawable(android.R.color.white, 0.0f, 0.0f, 6.0f, 6.0f));
        ((TextView) findCachedViewById(R.id.texSave)).setText(R.string.finish);
        findCachedViewById(R.id.texSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The result comes back through the getSaveSuccess observer set up in onCreate.
                EditMarkAct.this.getViewModel().saveMarkerTags(EditMarkAct.this.markerId, EditMarkAct.this.url, EditMarkAct.this.selectedNames);
            }
        });
        findCachedViewById(R.id.layoutRoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                EditMarkAct.this.finish();
            }
        });
        findCachedViewById(R.id.texAddTag).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Request code 1; onActivityResult does not check the code, so any OK result with
                // a TagEntity extra is handled.
                EditMarkAct.this.startActivityForResult(new Intent(EditMarkAct.this, AddCategoryAct.class), 1);
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The snap helper brings the item nearest the center to rest after a fling.
        new LinearSnapHelper().attachToRecyclerView((RecyclerView) findCachedViewById(R.id.recyclerView));
        RecyclerView recyclerView2 = (RecyclerView) findCachedViewById(R.id.recyclerView);
        recyclerView2.setAdapter(this.adapter);
    }

    @Override
    public void finish() {
        Log.d("EditMarkAct", "edit mark finish");
        super.finish();
        // Called after super.finish so the closing animation is turned off.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        TagEntity tagEntity;
        // Only an OK result carrying a TagEntity counts: its name is selected and loadTags runs
        // again, so the tagList observer refreshes the list with the new tag.
        if (resultCode == RESULT_OK) {
            if (intent == null || (tagEntity = (TagEntity) intent.getParcelableExtra("TagEntity")) == null) {
                tagEntity = null;
            }
            if (!(tagEntity == null)) {
                this.selectedNames.add(tagEntity.getName());
                StringBuilder sb = new StringBuilder();
                sb.append("categoryEntity id is ");
                sb.append(tagEntity.getId());
                sb.append(",name is ");
                sb.append(tagEntity.getName());
                sb.append(",selectSet size is ");
                sb.append(this.selectedNames.size());
                Log.d("EditMarkAct", sb.toString());
                getViewModel().loadTags();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.act_edit_mark);
        readIntentExtras();
        setupViews();
        getViewModel().getTagList().observe(this, new Observer<List<TagEntity>>() {
            @Override
            public final void onChanged(List<TagEntity> list) {
                // The shared list is cleared first so the adapter never holds entries from an
                // earlier load.
                EditMarkAct.this.getTags().clear();
                // Lists of zero or one entry need no sorting.
                if (list.size() > 1) {
                    // Tags listed in priorityIds come first, in that order; all others after them.
                    CollectionsKt.sortWith(list, new Comparator<TagEntity>() {
                        @Override
                        public final int compare(TagEntity tagEntity, TagEntity tagEntity2) {
                            int indexOf = EditMarkAct.this.priorityIds.indexOf(tagEntity != null ? tagEntity.getName() : null);
                            // Names absent from priorityIds get rank 7, after indexes 0 to 6. For
                            // priorityIds [b, a] and tags [c, a, b] the ranks are 7, 1 and 0,
                            // giving b, a, c; the sort is stable, so unranked tags keep their
                            // order.
                            Integer valueOf = Integer.valueOf(indexOf == -1 ? 7 : indexOf);
                            int indexOf2 = EditMarkAct.this.priorityIds.indexOf(tagEntity2 != null ? tagEntity2.getName() : null);
                            return ComparisonsKt.compareValues(valueOf, Integer.valueOf(indexOf2 == -1 ? 7 : indexOf2));
                        }
                    });
                }
                EditMarkAct.this.getTags().addAll(list);
                StringBuilder sb = new StringBuilder();
                sb.append("notify data ");
                sb.append(EditMarkAct.this.getTags().size());
                Log.d("EditMarkAct", sb.toString());
                TextView textView = (TextView) EditMarkAct.this.findCachedViewById(R.id.texEmpty);
                // The empty text is shown only when no tags arrived.
                textView.setVisibility(!EditMarkAct.this.getTags().isEmpty() ? View.GONE : View.VISIBLE);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("list size is ");
                sb2.append(list.size());
                Log.d("EditMarkAct", sb2.toString());
                // Notified after the shared list is updated, since the adapter reads it directly.
                EditMarkAct.this.adapter.notifyDataSetChanged();
            }
        });
        getViewModel().getSaveSuccess().observe(this, new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean saved) {
                // A false value leaves the screen open.
                if (saved.booleanValue()) {
                    // Removing first and then inserting at the front moves the selected names
                    // ahead without duplicates: [a, b, c] with {c, d} becomes c and d (in set
                    // order) followed by a, b.
                    EditMarkAct.this.priorityIds.removeAll(EditMarkAct.this.selectedNames);
                    EditMarkAct.this.priorityIds.addAll(0, EditMarkAct.this.selectedNames);
                    // Persist at most the first six names as a comma separated list.
                    int min = Math.min(EditMarkAct.this.priorityIds.size(), 6);
                    if (min > 0) {
                        StringBuffer stringBuffer = new StringBuffer();
                        for (int i = 0; i < min; i++) {
                            stringBuffer.append((String) EditMarkAct.this.priorityIds.get(i));
                            stringBuffer.append(',');
                        }
                        // Drops the trailing comma; min is above 0, so at least one comma was
                        // added. For [x, y] the saved value is "x,y".
                        stringBuffer.deleteCharAt(stringBuffer.length() - 1);
                        Preference<String> preference = new Preference<>("priority_ids", "");
                        String value = stringBuffer.toString();
                        preference.set(value);
                    }
                    EditMarkAct.this.finish();
                }
            }
        });
        // Called after the observers are registered, so the loaded list reaches the tagList
        // observer.
        getViewModel().loadTags();
    }

    @Override
    public void onDestroy() {
        Log.d("EditMarkAct", "edit mark onDestroy");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Passing 0 for both animations turns off the transition when the screen goes to the
        // background.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
