/*
 * Generic Hibernate repository that inspects an entity class by reflection when constructed,
 * recording its identifier and embedded-key columns, its projected columns, its group column, its
 * one-to-many getters, its restricted fields, and whether the class implements PrivilegedMeta.
 * Query methods fill a DetachedCriteria in a set order: projection, filters taken from the
 * entity's restricted fields, a privilege filter for callers without the administrator role, then
 * key ordering, and pass it to the dao. getPagination pages by key: it fetches rows from the key
 * onward and rows before it, and takes page links from the rows at each page boundary. unformalize
 * checks restricted fields on the entity and its restricted child collections, clears empty values
 * and records required-field errors. httpSession must be injected before privilege filtering runs,
 * and initialize runs after construction so a subclass can replace the projected properties.
 */
package com.quaredex.imanager.repository;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.controller.HttpSession;
import com.quaredex.imanager.dao.GenericHibernateDao;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.WordUtils;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.RowCountProjection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateCallback;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ClassUtils;
import org.springframework.validation.BindingResult;

public class BaseRepository<PK extends Serializable,T> {
  protected final Log logger = LogFactory.getLog(getClass());
  /**
   * Number of page links per window, read from a system property and 10 when it is unset; the
   * per-entity property read in the constructor takes precedence.
   */
  private static final int defaultPageCount = Integer.getInteger("imanager.display.page.count",10);
  /**
   * Callers holding this authority skip setPrivilegeCriteria in every query method.
   */
  public static final SimpleGrantedAuthority administratorAuthority = new SimpleGrantedAuthority("ROLE_Administrator");
  @Autowired
  protected HttpSession httpSession;

  // property
  protected final int pageCount;
  protected final Class<T> entityClass;
  protected final boolean reverseOrder;
  protected final String identifierProperty;
  /**
   * Embedded-key columns in declared field order, or null when the identifier is a single
   * property; ordering and keyset methods branch on this null.
   */
  private final EmbeddedIdColumn[] identifierColumns;
  /**
   * Root restriction metadata: identifier getter and name, restricted fields, one-to-many getters,
   * and child tables keyed by collection field name.
   */
  private RestrictedTable restrictedTable = new RestrictedTable();
  protected final boolean hasPrivilege;
  protected final String groupPropertyName;
  protected final Method groupPropertyGetMethod;
  protected final Method groupPropertySetMethod;

  // projection
  protected ProjectionRule<T> projectionRule;

  // dao
  protected GenericHibernateDao<PK,T> dao;

  //constructor
  public BaseRepository(Class<T> entityClass) {
    // A ReverseOrder annotation on the entity class selects descending key order for list and
    // paging.
    this(entityClass,entityClass.isAnnotationPresent(ReverseOrder.class));
  }
  public BaseRepository(Class<T> entityClass,boolean reverseOrder) {
    // For an entity class whose short name is Invoice the property read is
    // imanager.display.page.count.Invoice.
    pageCount = Integer.getInteger("imanager.display.page.count." + ClassUtils.getShortName(entityClass),defaultPageCount);
    this.entityClass = entityClass;
    this.reverseOrder = reverseOrder;
    String groupProperty = null;
    List<EmbeddedIdColumn> embeddedIdColumns = new LinkedList<EmbeddedIdColumn>();
    boolean privilege = false;
    List<String> columns = new LinkedList<String>();
    // Walks from the entity class up through its superclasses, so inherited mapped fields are
    // scanned after the subclass's own fields.
    for(Class<?> clazz = entityClass;null != clazz;clazz = clazz.getSuperclass()) {
      for(Field field : clazz.getDeclaredFields()) {
        if (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(EmbeddedId.class)) {
          // The getter is looked up as a public get plus capitalized name; if lookup fails, getKey
          // stays null without an error.
          try { restrictedTable.getKey = entityClass.getMethod("get" + WordUtils.capitalize(field.getName())); } catch(Throwable ignore) { }
          restrictedTable.identifierProperty = field.getName();
          // The identifier joins the projected columns so projected rows still carry the key that
          // paging and getKey read.
          columns.add(restrictedTable.identifierProperty);
          if (field.isAnnotationPresent(EmbeddedId.class)) {
            Class<?> pkClazz = field.getType();
            // Only @Column fields of the key class become key columns; their declared order sets
            // the comparison precedence in setNextWhereCriteria and setPrevWhereCriteria.
            for(Field pkField : pkClazz.getDeclaredFields()) {
              if (pkField.isAnnotationPresent(Column.class)) {
                try { embeddedIdColumns.add(new EmbeddedIdColumn(pkClazz,pkField)); } catch(Throwable ignore) { }
              }
              if (pkField.isAnnotationPresent(FieldRestriction.class)) {
                // Key fields are flagged true so filtering and validation read them through the
                // key getter and address them as identifier.field.
                try { restrictedTable.restrictedFields.add(new RestrictedField(pkClazz,pkField,true)); } catch(Throwable ignore) { }
              }
            }
          }
        } else if (field.isAnnotationPresent(Column.class)) {
          // Lob columns stay out of the projected column list but can still serve as the group or
          // restricted field.
          if (!field.isAnnotationPresent(Lob.class)) {
            columns.add(field.getName());
          }
          if (field.isAnnotationPresent(Group.class)) {
            groupProperty = field.getName();
          }
        } else if (field.isAnnotationPresent(OneToMany.class)) {
          // One-to-many getters are kept so update can compare old and new child collections.
          try { restrictedTable.oneToManys.add(entityClass.getMethod("get" + WordUtils.capitalize(field.getName()))); } catch(Throwable ignore) { }
        }
        if (field.isAnnotationPresent(FieldRestriction.class)) {
          try {
            // A restricted collection gets its own child table built from the annotation's
            // childClass, used only by unformalize; a restricted scalar field goes on the root
            // table.
            if (Collection.class.isAssignableFrom(field.getType())) {
              restrictedTable.restrictedTables.put(field.getName(),findFieldRestrictions(field.getAnnotation(FieldRestriction.class).childClass(),new RestrictedTable(entityClass.getMethod("get" + WordUtils.capitalize(field.getName())))));
            } else {
              restrictedTable.restrictedFields.add(new RestrictedField(entityClass,field,false));
            }
          } catch(Throwable ignore) { }
        }
      }
      // Only the interfaces each class declares directly are checked, not interfaces those
      // interfaces extend.
      for(Class<?> iface : clazz.getInterfaces()) {
        if (iface.equals(PrivilegedMeta.class)) {
          privilege = true;
          break;
        }
      }
    }
    identifierProperty = restrictedTable.identifierProperty;
    hasPrivilege = privilege;
    // A group column without a public getter, or without a setter taking String, fails
    // construction; checked exceptions are wrapped in RuntimeException.
    try {
      if (null == groupProperty) {
        groupPropertyGetMethod = null;
        groupPropertySetMethod = null;
      } else {
        groupPropertyGetMethod = entityClass.getMethod("get" + WordUtils.capitalize(groupProperty));
        groupPropertySetMethod = entityClass.getMethod("set" + WordUtils.capitalize(groupProperty),String.class);
      }
      groupPropertyName = groupProperty;
    } catch(Exception ex) {
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
    // null rather than an empty array is what marks a single-column identifier.
    identifierColumns = embeddedIdColumns.isEmpty() ? null : embeddedIdColumns.toArray(new EmbeddedIdColumn[embeddedIdColumns.size()]);
    // Default projection over the identifier and non-Lob columns; initialize may replace it.
    projectionRule = new ProjectionRule<T>(entityClass,columns.toArray(new String[columns.size()]));
  }
  /**
   * Scans a child entity like the constructor does, but skips collection and map fields and
   * handles only an embedded key and restricted fields.
   */
  private RestrictedTable findFieldRestrictions(Class<?> entityClass,RestrictedTable restrictedTable) {
    for(Class<?> clazz = entityClass;null != clazz;clazz = clazz.getSuperclass()) {
      for(Field field : clazz.getDeclaredFields()) {
        if (Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType())) {
        } else if (field.isAnnotationPresent(EmbeddedId.class)) {
          try { restrictedTable.getKey = entityClass.getMethod("get" + WordUtils.capitalize(field.getName())); } catch(Throwable ignore) { }
          restrictedTable.identifierProperty = field.getName();
          Class<?> pkClazz = field.getType();
          for(Field pkField : pkClazz.getDeclaredFields()) {
            if (pkField.isAnnotationPresent(FieldRestriction.class)) {
              try { restrictedTable.restrictedFields.add(new RestrictedField(pkClazz,pkField,true)); } catch(Throwable ignore) { }
            }
          }
        } else if (field.isAnnotationPresent(FieldRestriction.class)) {
          try { restrictedTable.restrictedFields.add(new RestrictedField(entityClass,field,false)); } catch(Throwable ignore) { }
        }
      }
    }
    return restrictedTable;
  }
  /**
   * Runs after injection; a subclass returning non-null from getProjectionProperties replaces the
   * default projection.
   */
  @PostConstruct
  public void initialize() {
    String[] projectionProperties = getProjectionProperties();
    if (null != projectionProperties) {
      projectionRule = new ProjectionRule<T>(entityClass,projectionProperties);
    }
  }
  protected String[] getProjectionProperties() {
    return null;
  }
  /**
   * projectionRule is used as both the projection and the result transformer, so query results
   * come back shaped by the rule.
   */
  protected void setProjections(DetachedCriteria detachedCriteria,T entity) {
    if (null != projectionRule) {
      detachedCriteria.setProjection(projectionRule.getProjection());
      detachedCriteria.setResultTransformer(projectionRule);
    }
  }
  /**
   * Selects each group value once, sorted ascending; listGroup uses this.
   */
  protected void setGroupProjection(DetachedCriteria detachedCriteria,T entity) {
    detachedCriteria.setProjection(Projections.distinct(Projections.property(groupPropertyName)));
    detachedCriteria.addOrder(Order.asc(groupPropertyName));
  }
  protected void setWhereCriteria(DetachedCriteria detachedCriteria,T entity) {
    for(RestrictedField restrictedField : restrictedTable.restrictedFields) {
      if ('N' == restrictedField.where) {
        continue;
      }
      try {
        // Embedded-key fields are read from the key object; a null key or a null value skips the
        // field.
        Object object = restrictedField.isEmbeddedId ? restrictedTable.getKey.invoke(entity) : entity;
        if (null == object) {
          continue;
        }
        Object value = restrictedField.getter.invoke(object);
        if (null == value) {
          continue;
        }
        // A char of NUL or space counts as unset, so it adds no filter.
        if (value instanceof Character) {
          switch((Character) value) {
          case  0x00:
          case ' ':
            continue;
          }
        }
        // Embedded fields are addressed by property path, for example id.code.
        String name = restrictedField.isEmbeddedId ? identifierProperty + "." + restrictedField.name : restrictedField.name;
        switch(restrictedField.where) {
        case 'N':
          detachedCriteria.add(Restrictions.ne(name,value));
          continue;
        case 'E':
          detachedCriteria.add(Restrictions.eq(name,value));
          continue;
        case 'G':
          detachedCriteria.add(Restrictions.gt(name,value));
          continue;
        case 'g':
          detachedCriteria.add(Restrictions.ge(name,value));
          continue;
        case 'L':
          detachedCriteria.add(Restrictions.lt(name,value));
          continue;
        case 'l':
          detachedCriteria.add(Restrictions.le(name,value));
          continue;
        case 'I':
          // The like codes cast the value to String; any other type throws ClassCastException,
          // which is rethrown unchanged.
          detachedCriteria.add(Restrictions.ilike(name,(String) value,MatchMode.ANYWHERE));
          continue;
        case 'i':
          detachedCriteria.add(Restrictions.ilike(name,(String) value,MatchMode.START));
          continue;
        case 'K':
          detachedCriteria.add(Restrictions.like(name,(String) value,MatchMode.ANYWHERE));
          continue;
        case 'k':
          detachedCriteria.add(Restrictions.like(name,(String) value,MatchMode.START));
          continue;
        }
      } catch(Exception ex) {
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        } else {
          throw new RuntimeException(ex);
        }
      }
    }
  }
  /**
   * Keyset lower bound. A single key gives id >= key when equal is true, otherwise id > key.
   * Composite columns a,b with key (1,5) and equal true give (a > 1) OR (a = 1 AND b >= 5).
   */
  protected void setNextWhereCriteria(DetachedCriteria detachedCriteria,PK key,boolean equal) {
    if (null != key) {
      if (null == identifierColumns) {
        detachedCriteria.add(equal ? Restrictions.ge(identifierProperty,key) : Restrictions.gt(identifierProperty,key));
      } else {
        // composite key: (c1 > k1) OR (c1 = k1 AND c2 > k2) OR ...
        List<Criterion> criterions = new LinkedList<Criterion>();
        List<EmbeddedIdColumn> embeddedIdColumns = new LinkedList<EmbeddedIdColumn>();
        try {
          for(EmbeddedIdColumn embeddedIdColumn : identifierColumns) {
            Criterion[] subCriterions = new Criterion[embeddedIdColumns.size() + 1];
            int index = 0;
            for(EmbeddedIdColumn previousColumn : embeddedIdColumns) {
              subCriterions[index++] = Restrictions.eq(identifierProperty + "." + previousColumn.name,previousColumn.getter.invoke(key));
            }
            // index equals the number of preceding columns, so this test holds only for the last
            // column; only that column becomes inclusive.
            if (equal && identifierColumns.length <= index + 1) {
              subCriterions[index] = Restrictions.ge(identifierProperty + "." + embeddedIdColumn.name,embeddedIdColumn.getter.invoke(key));
            } else {
              subCriterions[index] = Restrictions.gt(identifierProperty + "." + embeddedIdColumn.name,embeddedIdColumn.getter.invoke(key));
            }
            // The first column's term stands alone; each later term ANDs equalities on earlier
            // columns with the comparison.
            criterions.add(1 <= index ? Restrictions.and(subCriterions) : subCriterions[index]);
            embeddedIdColumns.add(embeddedIdColumn);
          }
          detachedCriteria.add(Restrictions.or(criterions.toArray(new Criterion[criterions.size()])));
        } catch(Exception ex) {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      }
    }
  }
  /**
   * Mirror of setNextWhereCriteria for the upper bound; key (1,5) with equal false gives (a < 1)
   * OR (a = 1 AND b < 5).
   */
  protected void setPrevWhereCriteria(DetachedCriteria detachedCriteria,PK key,boolean equal) {
    if (null != key) {
      if (null == identifierColumns) {
        detachedCriteria.add(equal ? Restrictions.le(identifierProperty,key) : Restrictions.lt(identifierProperty,key));
      } else {
        // composite key: (c1 < k1) OR (c1 = k1 AND c2 < k2) OR ...
        List<Criterion> criterions = new LinkedList<Criterion>();
        List<EmbeddedIdColumn> embeddedIdColumns = new LinkedList<EmbeddedIdColumn>();
        try {
          for(EmbeddedIdColumn embeddedIdColumn : identifierColumns) {
            Criterion[] subCriterions = new Criterion[embeddedIdColumns.size() + 1];
            int index = 0;
            for(EmbeddedIdColumn previousColumn : embeddedIdColumns) {
              subCriterions[index++] = Restrictions.eq(identifierProperty + "." + previousColumn.name,previousColumn.getter.invoke(key));
            }
            if (equal && identifierColumns.length <= index + 1) {
              subCriterions[index] = Restrictions.le(identifierProperty + "." + embeddedIdColumn.name,embeddedIdColumn.getter.invoke(key));
            } else {
              subCriterions[index] = Restrictions.lt(identifierProperty + "." + embeddedIdColumn.name,embeddedIdColumn.getter.invoke(key));
            }
            criterions.add(1 <= index ? Restrictions.and(subCriterions) : subCriterions[index]);
            embeddedIdColumns.add(embeddedIdColumn);
          }
          detachedCriteria.add(Restrictions.or(criterions.toArray(new Criterion[criterions.size()])));
        } catch(Exception ex) {
          if (ex instanceof RuntimeException) {
            throw (RuntimeException) ex;
          } else {
            throw new RuntimeException(ex);
          }
        }
      }
    }
  }
  /**
   * A row is visible when privateYn is N, or when its privilegeId is in the session's business
   * privileges if that set is non-empty.
   */
  protected void setPrivilegeCriteria(DetachedCriteria detachedCriteria) {
    if (hasPrivilege) {
      Criterion criterion = Restrictions.eq("privateYn",'N');
      if (!httpSession.getBusinessPrivileges().isEmpty()) {
        criterion = Restrictions.or(criterion, Restrictions.in("privilegeId",httpSession.getBusinessPrivileges()));
      }
      detachedCriteria.add(criterion);
    }
  }
  /**
   * Limits rows to those sharing the entity's group value.
   */
  protected void setGroupCriteria(DetachedCriteria detachedCriteria,T entity) {
    try {
      if (null != groupPropertyName) {
        detachedCriteria.add(Restrictions.eq(groupPropertyName,groupPropertyGetMethod.invoke(entity)));
      }
    } catch(Exception ex) {
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
  }
  /**
   * Composite keys are ordered column by column in declared order, matching the comparison that
   * the keyset methods build.
   */
  protected void setOrderAsc(DetachedCriteria detachedCriteria,T entity) {
    if (null == identifierColumns) {
      detachedCriteria.addOrder(Order.asc(identifierProperty));
    } else {
      for(EmbeddedIdColumn embeddedIdColumn : identifierColumns) {
        detachedCriteria.addOrder(Order.asc(identifierProperty + "." + embeddedIdColumn.name));
      }
    }
  }
  protected void setOrderDesc(DetachedCriteria detachedCriteria,T entity) {
    if (null == identifierColumns) {
      detachedCriteria.addOrder(Order.desc(identifierProperty));
    } else {
      for(EmbeddedIdColumn embeddedIdColumn : identifierColumns) {
        detachedCriteria.addOrder(Order.desc(identifierProperty + "." + embeddedIdColumn.name));
      }
    }
  }
  /**
   * No-op hook for subclasses.
   */
  public void formalize(T entity) throws Exception {
  }
  /**
   * Checks the root's restricted fields with an empty prefix, then each element of each restricted
   * child collection with a prefix such as items[0]., so errors bind to indexed property paths.
   */
  public void unformalize(T entity,BindingResult bindingResult) throws Exception {
    unformalize("",restrictedTable,entity,bindingResult);
    for(Map.Entry<String,RestrictedTable> entry : restrictedTable.restrictedTables.entrySet()) {
      // getChild is invoked on the root entity; a null collection is skipped.
      Collection<?> collection = (Collection<?>) entry.getValue().getChild.invoke(entity);
      if (null != collection) {
        int idx = 0;
        for(Object subEntity : collection) {
          unformalize(entry.getKey() + "[" + (idx++) + "].",entry.getValue(),subEntity,bindingResult);
        }
      }
    }
  }
  /**
   * Code E treats an empty String or a NUL char as missing; B also treats whitespace-only strings
   * and a space char as missing. A missing value is reset on its holder, and a non-nullable field
   * with no value is rejected when bindingResult is given. Example: code B, value "  ", nullable
   * false sets null and records an error.
   */
  protected void unformalize(String parentName,RestrictedTable restrictedTable,Object entity,BindingResult bindingResult) throws Exception {
    for(RestrictedField restrictedField : restrictedTable.restrictedFields) {
      if ('N' == restrictedField.unformalize) {
        continue;
      }
      boolean invalid = false;
      // Other codes apart from N only reject a null value on a non-nullable field; a null entity
      // yields a null value.
      Object object = restrictedField.isEmbeddedId && null != entity ? restrictedTable.getKey.invoke(entity) : entity;
      Object value = null != object ? restrictedField.getter.invoke(object) : null;
      String name = parentName + (restrictedField.isEmbeddedId ? restrictedTable.identifierProperty + "." + restrictedField.name : restrictedField.name);
      switch(restrictedField.unformalize) {
      case 'E':
        if (value instanceof String) {
          invalid = StringUtils.isEmpty((String) value);
        } else if (value instanceof Character) {
          switch((Character) value) {
          case 0x00:
            invalid = true;
            break;
          default:
            invalid = false;
            break;
          }
        }
        break;
      case 'B':
        if (value instanceof String) {
          invalid = StringUtils.isBlank((String) value);
        } else if (value instanceof Character) {
          switch((Character) value) {
          case 0x00:
          case ' ':
            invalid = true;
            break;
          default:
            invalid = false;
            break;
          }
        }
        break;
      }
      if (invalid) {
        // The setter runs on the holder, which is the key object for embedded fields; chars are
        // reset to NUL, other types to null.
        restrictedField.setter.invoke(object,(value instanceof Character ? Character.valueOf('\0') : null));
        value = null;
      }
      if (null == value && !restrictedField.nullable && null != bindingResult) {
        bindingResult.rejectValue(name,CommonMessage.FILED_REQUIRED,new Object[]{ name },CommonMessage.FILED_REQUIRED_MESSAGE);
      }
    }
  }
  public PK getKey(T entity) throws IllegalAccessException,IllegalArgumentException,InvocationTargetException {
    return (PK) restrictedTable.getKey.invoke(entity);
  }

  /**
   * Example with pageCount 10 and pageSize 20: pageWidth is 200, getNext fetches up to 221 rows
   * from the key onward, and getPrev fetches up to 220 rows before it.
   */
  public Pagination<T> getPagination(int pageNo,int pageSize,PK key,T entity) throws Exception {
    Pagination<T> pagination = new Pagination<T>();
    int pageWidth = (pageCount * pageSize);
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    List<T> nextList = getNext(pageSize,key,entity,pageWidth,authentication);
    List<T> prevList = null != key ? getPrev(pageSize,key,entity,pageWidth,authentication) : new LinkedList<T>();
    // The row at index pageWidth is the first beyond the pages shown; it starts the next window,
    // numbered pageNo + pageCount.
    if (nextList.size() > pageWidth) {
      pagination.setNext(new Page<T>(pageNo + pageCount,nextList.get(pageWidth),false));
    }
    // The previous-window link uses the furthest earlier row fetched, and only when earlier rows
    // overflow the window and its page number stays positive.
    if (prevList.size() > pageWidth && 0 < pageNo - pageCount - 1) {
      pagination.setPrev(new Page<T>(pageNo - pageCount - 1,prevList.get(prevList.size() - 1),false));
    }
    pageWidth = prevList.size();
    // prevList runs nearest-first, so the stack reverses the links into ascending page order.
    Stack<Page<T>> stack = new Stack<Page<T>>();
    // Each step moves one page further back, capped at the size of prevList. For pageSize 20, 45
    // earlier rows and pageNo 5, the links are pages 4, 3 and 2, keyed by rows 19, 39 and 44.
    for(int i = 0,nextOffset = 0;pageCount >= i + 1 && pageWidth > nextOffset;) {
      if (pageWidth > nextOffset + pageSize) {
        nextOffset += pageSize;
      } else {
        nextOffset  = pageWidth;
      }
      // Stops before page number 0 even if earlier rows remain.
      if (0 >= pageNo - (++i)) {
        break; 
      } else {
        stack.push(new Page<T>(pageNo - i,prevList.get(nextOffset - 1),false));
      }
    }
    pagination.setPages(new ArrayList<Page<T>>(pageCount * 2 + 1));
    while(!stack.isEmpty()) {
      pagination.getPages().add(stack.pop());
    }
    pageWidth = nextList.size();
    // Up to pageCount links from the current page onward, each keyed by the first row of its
    // chunk; i == 0 marks the current page.
    for(int i = 0,nextOffset = 0;pageCount > i && pageWidth > nextOffset;i++,nextOffset += pageSize) {
      pagination.getPages().add(new Page<T>(pageNo + i,nextList.get(nextOffset),0 == i));
    }
    // The page contents are the first pageSize rows of nextList, or fewer near the end.
    pagination.setPage(new ArrayList<T>(pageSize));
    if (pageSize < pageWidth) {
      pageWidth = pageSize;
    }
    for(int i = 0;pageWidth > i;i++) {
      pagination.getPage().add(nextList.get(i));
    }
    return pagination;
  }
  /**
   * The whole filtered list without paging, ordered by key in the configured direction.
   */
  public List<T> list(T entity) throws Exception {
    return dao.findByCriteria(detachedCriteria -> {
      setProjections(detachedCriteria,entity);
      setWhereCriteria(detachedCriteria,entity);
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
        setPrivilegeCriteria(detachedCriteria);
      }
      if (reverseOrder) {
        setOrderDesc(detachedCriteria,entity);
      } else {
        setOrderAsc(detachedCriteria,entity);
      }
      return detachedCriteria;
    });
  }
  public T get(PK id) {
    return dao.get(id);
  }
  public T getWithLock(PK id) throws Exception {
    // Takes a pessimistic write lock on the row.
    return dao.load(id,LockMode.PESSIMISTIC_WRITE);
  }
  public void evict(T entity) {
    dao.evict(entity);
  }
  public T insert(T entity) throws Exception {
    dao.save(entity);
    return entity;
  }
  /**
   * Snapshots each one-to-many collection of source and entity before the update; map relations
   * contribute their values and null counts as empty. After dao.update, children in source but
   * absent from entity are passed to deleteChild. A getter failure skips that relation.
   */
  public T update(T entity,T source) throws Exception {
    List<Set<?>[]> oneToManySets = null;
    if (!restrictedTable.oneToManys.isEmpty()) {
      oneToManySets = new ArrayList<Set<?>[]>(restrictedTable.oneToManys.size());
      Object entityValue,sourceValue;
      for(Method method : restrictedTable.oneToManys) {
        try {
          sourceValue = method.invoke(source);
          entityValue = method.invoke(entity);
        } catch(IllegalArgumentException ignore) {
          continue;
        } catch(IllegalAccessException ignore) {
          continue;
        } catch(InvocationTargetException ignore) {
          continue;
        }
        if (sourceValue instanceof Map) {
          sourceValue = ((Map<?,?>) sourceValue).values();
        } else if (null == sourceValue) {
          sourceValue = Collections.EMPTY_LIST;
        }
        if (entityValue instanceof Map) {
          entityValue = ((Map<?,?>) entityValue).values();
        } else if (null == entityValue) {
          entityValue = Collections.EMPTY_LIST;
        }
        // TreeSet uses natural ordering, so membership is decided by compareTo and elements must
        // be Comparable.
        oneToManySets.add(new Set<?>[]{ new TreeSet<Object>((Collection<?>) sourceValue),new TreeSet<Object>((Collection<?>) entityValue) });
      }
    }
    dao.update(entity);
    if (null != oneToManySets) {
      for(Set<?>[] sets : oneToManySets) {
        for(Object child : sets[0]) {
          if (!sets[1].contains(child)) {
            deleteChild(child);
          }
        }
      }
    }
    return entity;
  }
  public void delete(T entity) throws Exception {
    dao.delete(entity);
  }
  /**
   * Subclasses can override how removed children are deleted.
   */
  protected void deleteChild(Object child) throws Exception {
    dao.delete(child);
  }
  /**
   * Runs in a native session to list distinct group values under the same filters and privilege
   * rule as list.
   */
  public List<String> listGroup(T entity) throws Exception {
    return dao.getHibernateTemplate().executeWithNativeSession(new HibernateCallback<List<String>>() {
      @Override
      public List<String> doInHibernate(Session session) throws HibernateException {
        DetachedCriteria detachedCriteria  = DetachedCriteria.forClass(entityClass);
        setGroupProjection(detachedCriteria,entity);
        setWhereCriteria(detachedCriteria,entity);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
          setPrivilegeCriteria(detachedCriteria);
        }
        return detachedCriteria.getExecutableCriteria(session).list();
      }
    });
  }
  /**
   * All rows in the entity's group, filtered like list and always ordered ascending by key.
   */
  public List<T> getGroup(T entity) throws Exception {
    return dao.findByCriteria(detachedCriteria -> {
      setProjections(detachedCriteria,null);
      setWhereCriteria(detachedCriteria,entity);
      setGroupCriteria(detachedCriteria,entity);
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
        setPrivilegeCriteria(detachedCriteria);
      }
      setOrderAsc(detachedCriteria,entity);
      return detachedCriteria;
    });
  }
  /**
   * Copies the group value from entity onto source and updates source only; with no group column
   * the method references are null and the call throws.
   */
  public void updateGroup(T entity,T source) throws Exception {
    try {
      groupPropertySetMethod.invoke(source,groupPropertyGetMethod.invoke(entity));
    } catch(Exception ex) {
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    }
    dao.update(source);
  }
  /**
   * Matches on the identifier alone, with no where or privilege filter.
   */
  public boolean isExists(final PK key) {
    List<T> list = dao.findByCriteria(detachedCriteria -> {
      setProjections(detachedCriteria,null);
      detachedCriteria.add(Restrictions.eq(identifierProperty,key));
      return detachedCriteria;
    });
    return !list.isEmpty();
  }
  /**
   * Rows from the key onward in display order, at most pageWidth + pageSize + 1; in reverse order
   * this walks downward from the key.
   */
  protected List<T> getNext(int pageSize,PK key,T entity,int pageWidth,final Authentication authentication) {
    return dao.findByCriteria(detachedCriteria -> {
      setProjections(detachedCriteria,entity);
      setWhereCriteria(detachedCriteria,entity);
      if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
        setPrivilegeCriteria(detachedCriteria);
      }
      if (reverseOrder) {
        setPrevWhereCriteria(detachedCriteria,key,true);
        setOrderDesc(detachedCriteria,entity);
      } else {
        setNextWhereCriteria(detachedCriteria,key,true);
        setOrderAsc(detachedCriteria,entity);
      }
      return detachedCriteria;
    },-1,pageWidth + pageSize + 1);
  }
  /**
   * Rows strictly before the key, nearest first, at most pageWidth + pageSize.
   */
  protected List<T> getPrev(int pageSize,PK key,T entity,int pageWidth,final Authentication authentication) {
    return dao.findByCriteria(detachedCriteria -> {
      setProjections(detachedCriteria,entity);
      setWhereCriteria(detachedCriteria,entity);
      if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
        setPrivilegeCriteria(detachedCriteria);
      }
      if (reverseOrder) {
        setNextWhereCriteria(detachedCriteria,key,false);
        setOrderAsc(detachedCriteria,entity);
      } else {
        setPrevWhereCriteria(detachedCriteria,key,false);
        setOrderDesc(detachedCriteria,entity);
      }
      return detachedCriteria;
    },-1,pageWidth + pageSize);
  }
  /**
   * Counts rows under the same filters and privilege rule as list and reads the single numeric
   * result.
   */
  public int getRowCount(T entity) {
    DetachedCriteria detachedCriteria  = DetachedCriteria.forClass(entityClass);
    detachedCriteria.setProjection(new RowCountProjection());
    setWhereCriteria(detachedCriteria,entity);
    Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    if (null != authentication && !authentication.getAuthorities().contains(administratorAuthority)) {
      setPrivilegeCriteria(detachedCriteria);
    }
    return ((Number) dao.getHibernateTemplate().findByCriteria(detachedCriteria).get(0)).intValue();
  }
}
