/*
 * Repository for metadata entities, bound to the metaTemplate HibernateTemplate, that can keep an
 * audit trail. When the entity class name matches a pattern in the imanager.history.save system
 * property, each insert, update and delete first writes through the base repository. It then
 * stores a MetaHistory row holding JSON snapshots of the entity before and after; values flagged
 * as embedded are not recorded. getNextHistory pages backwards through those rows,
 * unmarshalHistory turns a stored before-snapshot back into an entity beside its current stored
 * version, and restoreHistory writes it back and records the restore. metaService must be set
 * before update, delete or the history calls, since they go through it.
 */
package com.quaredex.imanager.repository;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.imanager.controller.PrivilegedMetaController;
import com.quaredex.imanager.controller.ResourceLockedException;
import com.quaredex.imanager.controller.ResourceUnlockedException;
import com.quaredex.imanager.dao.GenericHibernateDao;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.repository.meta.MetaHistory;
import com.quaredex.imanager.repository.meta.MetaHistoryPK;
import com.quaredex.imanager.service.MetaService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.WordUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.MapBindingResult;

public class MetaRepository<PK extends Serializable, T extends Serializable> extends BaseRepository<PK, T> {
    /**
     * Static registry of history-enabled repositories, keyed by entity class name and shared by
     * all instances; classes without history are never added.
     */
    protected static Map<String, MetaRepository<?, ?>> metaRepositoryMap = new HashMap<>();
    protected MetaService<PK, T> metaService;
    /**
     * Timestamps are zero-padded from year down to milliseconds, so comparing them as strings
     * matches time order, which getNextHistory relies on.
     */
    protected static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    protected final boolean saveHistory;
    protected final boolean embeddedMeta;

    public MetaRepository(Class<T> entityClass) {
        this(entityClass, entityClass.isAnnotationPresent(ReverseOrder.class));
    }

    public MetaRepository(Class<T> entityClass, boolean reverse) {
        super(entityClass, reverse);

        String saveHistory = System.getProperty("imanager.history.save");
        if (!StringUtils.isBlank(saveHistory)) {
            boolean matched = false;
            String className = entityClass.getName();
            AntPathMatcher antPathMatcher = new AntPathMatcher(".");
            // The property is a comma-separated list of Ant-style patterns with '.' as separator.
            // "com.quaredex.imanager.repository.meta.*" matches classes directly in that package,
            // while "**" also reaches subpackages; the first match turns history on.
            for (final String pattern : saveHistory.split(",")) {
                if (antPathMatcher.match(pattern, className)) {
                    matched = true;
                    break;
                }
            }

            this.saveHistory = matched;
        } else
            this.saveHistory = false;

        // Only the type is known here; whether a value is actually embedded is checked per value
        // at write time.
        embeddedMeta = EmbeddedMeta.class.isAssignableFrom(entityClass);
        if (this.saveHistory)
            metaRepositoryMap.put(entityClass.getName(), this);
    }

    @Autowired
    @Qualifier("metaTemplate")
    public void setHibernateTemplate(HibernateTemplate template) {
        dao = new GenericHibernateDao<>(entityClass, template);
    }

    /**
     * @return the saveHistory
     */
    public boolean isSaveHistory() {
        return saveHistory;
    }

    /**
     * @return the metaService
     */
    public MetaService<PK, T> getMetaService() {
        return metaService;
    }

    /**
     * @param metaService the metaService to set
     */
    public void setMetaService(MetaService<PK, T> metaService) {
        this.metaService = metaService;
    }

    @Override
    public T insert(T value) throws Exception {
        value = super.insert(value);
        // History is written only after the base insert returns, so a failed insert leaves no row;
        // an insert has no before-snapshot.
        if (saveHistory && (!embeddedMeta || !((EmbeddedMeta) value).isEmbedded()))
            saveHistory('I', null, value);
        return value;
    }

    @Override
    public T update(T value, T sourceValue) throws Exception {
        value = super.update(value, sourceValue);
        if (saveHistory && (!embeddedMeta || !((EmbeddedMeta) value).isEmbedded())) {
            // The previous version goes through the service's formalize step before it is
            // snapshotted as before-data; the new value is snapshotted without it.
            metaService.formalize(sourceValue);
            saveHistory('U', sourceValue, value);
        }
        return value;
    }

    @Override
    public void delete(T value) throws Exception {
        super.delete(value);
        if (saveHistory && (!embeddedMeta || !((EmbeddedMeta) value).isEmbedded())) {
            metaService.formalize(value);
            // A delete records only a before-snapshot, with type 'D'.
            saveHistory('D', value, null);
        }
    }

    public List<MetaHistory> getNextHistory(MetaHistory historyKey) throws Exception {
        DetachedCriteria criteria = DetachedCriteria.forClass(MetaHistory.class);

        // Keyset paging: given a key at time t with id k, only rows before t, or at t with an id
        // below k, are returned. Without a key, paging starts from the newest row.
        if (null != historyKey.getPk())
            criteria.add(Restrictions.or(
                    Restrictions.lt("pk.modifyDateTime", historyKey.getPk().getModifyDateTime()),
                    Restrictions.and(
                            Restrictions.eq("pk.modifyDateTime", historyKey.getPk().getModifyDateTime()),
                            Restrictions.lt("pk.modifyId", historyKey.getPk().getModifyId()))));
        criteria.add(Restrictions.eq("entityName", entityClass.getName()));
        criteria.add(Restrictions.eq("entityId", historyKey.getEntityId()));
        criteria.addOrder(Order.desc("pk.modifyDateTime"));
        criteria.addOrder(Order.desc("pk.modifyId"));

        // A first result of -1 applies no offset; historyCount caps the number of rows returned.
        return (List<MetaHistory>) dao.getHibernateTemplate().findByCriteria(criteria, -1, historyKey.getHistoryCount());
    }

    public void unmarshalHistory(MetaHistory history) throws Exception {
        // The entity is rebuilt from the before-snapshot, that is, the state the history row
        // replaced. unformalize runs with a throwaway binding result and model whose contents are
        // not kept.
        T entity = JsonMarshaller.unmarshal(history.getBeforeData(), entityClass);
        metaService.unformalize(entity, new MapBindingResult(new HashMap<>(), "restoreHistory"), new ExtendedModelMap());
        history.setEntity(entity);
        // The source is the row currently stored under the same key; restoreHistory treats a null
        // source as a deleted entity and inserts instead of updating.
        history.setSource(get(getKey(entity)));
    }

    public void restoreHistory(MetaHistory history) throws Exception {
        T entity = (T) history.getEntity();
        T sourceValue = (T) history.getSource();
        // The restored copy is unlocked and stamped as updated by the caller at the current time,
        // whatever the snapshot held.
        if (entity instanceof PrivilegedMeta) {
            ((PrivilegedMeta) entity).setLockUserId(null);
            ((PrivilegedMeta) entity).setUpdateUserId(SecurityContextHolder.getContext().getAuthentication().getName());
            ((PrivilegedMeta) entity).setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
        }

        if (null != sourceValue) {
            // The source is read again so the lock and version checks use the stored state rather
            // than the copy taken when the history was unmarshalled.
            sourceValue = metaService.get(getKey(sourceValue));
            // Applies the same lock rule as the controller, then sets the version to the stored
            // version plus one; a stored version of 4 gives 5.
            if (sourceValue instanceof PrivilegedMeta) {
                String lockUserId = ((PrivilegedMeta) sourceValue).getLockUserId();
                if (null != lockUserId) {
                    if (!SecurityContextHolder.getContext().getAuthentication().getName().equals(lockUserId))
                        throw new ResourceLockedException(lockUserId);
                } else if (PrivilegedMetaController.lockRequired)
                    throw new ResourceUnlockedException();

                ((PrivilegedMeta) entity).setUpdateVersion(((PrivilegedMeta) sourceValue).getUpdateVersion() + 1);
            }

            metaService.update(entity, sourceValue);
        } else {
            metaService.insert(entity);
        }

        // Recorded as 'R' with the reread source as before-data and the restored entity as
        // after-data; for a reinsert the before-data is null.
        saveHistory('R', sourceValue, entity);
    }

    /**
     * The key combines the formatted millisecond time with a random UUID, so two changes in the
     * same millisecond still get distinct keys.
     */
    protected void saveHistory(char modifyType, T beforeData, T afterData) {
        MetaHistory history = new MetaHistory();
        history.setPk(new MetaHistoryPK());
        history.getPk().setModifyDateTime(dateFormat.format(System.currentTimeMillis()));
        history.getPk().setModifyId(UUID.randomUUID().toString());

        history.setModifyType(modifyType);
        // After-data is filled first and before-data second, so when both exist the entity name
        // and id come from the before-snapshot.
        if (null != afterData) {
            // Snapshots are copies holding only non-Transient fields, so marshalling reads none of
            // the transient state.
            afterData = (T) getTransientInitializeEntity(afterData.getClass(), afterData);
            history.setEntityName(afterData.getClass().getName());
            try {
                history.setEntityId(getKey(afterData).toString());
                history.setAfterData(marshal(afterData).getBytes(JsonEncoding.UTF8.getJavaName()));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | UnsupportedEncodingException e) {
                // Reflection and encoding failures become unchecked exceptions that reach the
                // caller of insert, update or delete after the entity write has already happened.
                throw new RuntimeException(e);
            }
        }

        if (null != beforeData) {
            beforeData = (T) getTransientInitializeEntity(beforeData.getClass(), beforeData);
            history.setEntityName(beforeData.getClass().getName());
            try {
                history.setEntityId(getKey(beforeData).toString());
                history.setBeforeData(marshal(beforeData).getBytes(JsonEncoding.UTF8.getJavaName()));
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        // User and remote address come from the session, not from the entity's own update fields.
        history.setUpdateUserId(httpSession.getUserId());
        history.setUpdateRemoteAddress(httpSession.getRemote());
        // The history row is saved through the same metaTemplate as the entity itself.
        dao.getHibernateTemplate().save(history);
    }

    protected String marshal(T value) {
        return JsonMarshaller.dumpObject(value);
    }

    /**
     * Builds a shallow copy of entity with the class's no-argument constructor, using only fields
     * declared directly on clazz, not inherited ones. A field is copied only when it is not
     * Transient, has a declared no-argument getter named "get" plus its capitalized name, and that
     * getter returns non-null. A field with an "is" getter, or a null value, keeps the new
     * instance's default.
     */
    protected Object getTransientInitializeEntity(Class clazz, Object entity) {
        try {
            Object newEntity = clazz.newInstance();
            List<Method> methodList = Arrays.asList(clazz.getDeclaredMethods());
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Transient.class))
                    continue;
                Method getMethod = methodList.stream().filter(method -> {
                    if (0 == method.getParameterCount() && method.getName().equals("get" + WordUtils.capitalize(field.getName())))
                        return true;
                    return false;
                }).findFirst().orElse(null);
                if (null == getMethod)
                    continue;
                Object obj = getMethod.invoke(entity, null);
                if (null != obj) {
                    // OneToMany values held as a Map or List are rebuilt as a HashMap or ArrayList
                    // of recursively copied elements; other collection types are carried over as
                    // they are.
                    if (field.isAnnotationPresent(OneToMany.class)) {
                        if (obj instanceof Map) {
                            Map map = new HashMap<>();
                            for (Object key : ((Map) obj).keySet()) {
                                Object subEntity = ((Map) obj).get(key);
                                map.put(key, getTransientInitializeEntity(subEntity.getClass(), subEntity));
                            }
                            obj = map;
                        } else if (obj instanceof List) {
                            final List list = new ArrayList<>();
                            ((List) obj).stream().forEach(_obj -> {
                                list.add(getTransientInitializeEntity(_obj.getClass(), _obj));
                            });
                            obj = list;
                        }
                    }

                    // Every declared one-argument setter with the matching name is invoked,
                    // overloads included; any setter failure is swallowed and stops the remaining
                    // setters for that field.
                    List<Method> setMethodList = methodList.stream().filter(method -> {
                        if (1 == method.getParameterCount() && method.getName().equals("set" + WordUtils.capitalize(field.getName())))
                            return true;
                        return false;
                    }).collect(Collectors.toList());

                    if (!CollectionUtils.isEmpty(setMethodList)) {
                        try {
                            for (int i = 0; i < setMethodList.size(); i++)
                                setMethodList.get(i).invoke(newEntity, obj);
                        } catch (Exception ignored) {}
                    }
                }
            }
            return newEntity;
        } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InstantiationException | InvocationTargetException e) {
            // Reflection failures, including a class without an accessible no-argument
            // constructor, surface as RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
