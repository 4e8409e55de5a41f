/*
 * Queries PackRecord rows of the group table through a DAO taken once at construction, mixing
 * greenDAO query builders with raw SQL on the same database. Several queries compare visible_date
 * with today's day number from DateUtils.toDays, so a group shows only once that day is reached.
 * Unique id 0 marks the default group, which the visible and purchased listings leave out by
 * requiring a unique id above zero.
 */
package com.evnelia.app.cross.stitch.dao2;

import android.database.Cursor;

import com.evnelia.app.cross.stitch.CrossStitchApp;
import com.evnelia.app.cross.stitch.dao.GroupDao;
import com.evnelia.app.cross.stitch.model.PackRecord;
import com.ixtafen.policy.EwPolicySDK;
import com.ixtafen.util.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupRepository {
    private GroupDao groupDao;
    public GroupRepository() {
        groupDao = CrossStitchApp.c().b().getGroupDao();
    }

    public void deleteAll() {
        groupDao.deleteAll();
    }

    public PackRecord findDefaultGroup() {
        return groupDao.queryBuilder().where(GroupDao.Properties.UniqueId.eq(0)).limit(1).unique();
    }

    public Set<Integer> getEnabledUniqueIds() {
        // Rows whose enable is 2 are excluded; in SQL a NULL enable also fails the != test and is
        // left out. The set drops repeated unique ids.
        Cursor cursor = groupDao.getDatabase().rawQuery("select unique_id from t_group where enable!=2", null);
        Set<Integer> ids = new HashSet<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    public List<PackRecord> listVisibleGroups() {
        int now = DateUtils.toDays(EwPolicySDK.g());
        // visible_date uses le, so a group dated today is included: with now 100, dates 99 and 100
        // pass and 101 does not. Newest unique ids come first.
        return groupDao.queryBuilder()
                .where(GroupDao.Properties.UniqueId.gt(0),
                        GroupDao.Properties.VisibleDate.le(now))
                .orderDesc(GroupDao.Properties.UniqueId)
                .list();
    }

    public int getNextVisibleDate() {
        int now = DateUtils.toDays(EwPolicySDK.g());
        // Picks the earliest visible_date strictly after today, e.g. today 100 with dates 90, 105
        // and 120 gives 105; 0 means no group is scheduled for later.
        PackRecord t = groupDao
                .queryBuilder()
                .where(GroupDao.Properties.VisibleDate.gt(now))
                .orderAsc(GroupDao.Properties.VisibleDate)
                .limit(1)
                .unique();
        return t == null ? 0 : t.getVisibleDate();
    }

    public List<PackRecord> listPurchasedGroups() {
        int now = DateUtils.toDays(EwPolicySDK.g());
        // Only enabled (1), non-default, already visible groups are listed, most recently
        // purchased first.
        return groupDao
                .queryBuilder()
                .where(GroupDao.Properties.Enable.eq(1), GroupDao.Properties.UniqueId.gt(0), GroupDao.Properties.VisibleDate.le(now))
                .orderDesc(GroupDao.Properties.PurchaseTime)
                .list();
    }

    public PackRecord getGroup(long id) {
        return groupDao.load(id);
    }

    public PackRecord findByUniqueId(int uniqueId) {
        return groupDao.queryBuilder().where(GroupDao.Properties.UniqueId.eq(uniqueId)).limit(1).unique();
    }

    public List<Integer> listCategoryIds() {
        // group by returns each category once, in ascending order.
        Cursor cursor = groupDao.getDatabase().rawQuery(
                "select category_id from t_group where visible_date<=? group by category_id order by category_id",
                new String[]{"" + DateUtils.toDays(EwPolicySDK.g())});
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Category 0 is skipped, so it never appears as a category.
            if (cursor.getInt(0) != 0) ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }

    public long insert(PackRecord group) {
        return groupDao.insert(group);
    }

    public List<PackRecord> listGroupsByCategory(long categoryId) {
        // Matching row ids are collected with raw SQL first, then reloaded as entities through the
        // builder so the result is sorted by unique id.
        Cursor cursor = groupDao.getDatabase().rawQuery(
                "select tg.[_id] from t_group tg where tg.visible_date<=? and tg.category_id=? ",
                new String[]{"" + DateUtils.toDays(EwPolicySDK.g()), "" + categoryId});
        Set<Integer> ids = new HashSet<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return groupDao.queryBuilder().where(GroupDao.Properties.Id.in(ids)).orderAsc(GroupDao.Properties.UniqueId).list();
    }

    public void update(PackRecord group) {
        groupDao.update(group);
    }
}
