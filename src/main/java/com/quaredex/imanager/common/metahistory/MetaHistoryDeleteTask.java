/*
 * Trims meta history to the row count set by the imanager.history.count system property. It
 * deletes the oldest records, in primary key order, in batches of up to 1000, each batch in its
 * own transaction. A static flag keeps runs from overlapping, and any failure is logged as a
 * warning.
 */
package com.quaredex.imanager.common.metahistory;

import com.quaredex.imanager.repository.meta.MetaHistory;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Component("metaHistoryDeleteTask")
public class MetaHistoryDeleteTask implements Runnable {

    /**
     * Static, so it guards every instance; getAndSet lets only one caller through until the flag
     * is cleared.
     */
    private static AtomicBoolean active = new AtomicBoolean(false);

    protected final Log logger = LogFactory.getLog(getClass());

    @Autowired
    @Qualifier("metaTemplate")
    protected HibernateTemplate hibernateTemplate;

    @Autowired
    @Qualifier("metaTransactionTemplate")
    protected TransactionTemplate transactionTemplate;

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        if (active.getAndSet(true)) {
            return;
        }
        try {
            String countStr = System.getProperty("imanager.history.count");
            if (null == countStr) {
                // Without the property, no trimming happens.
                return;
            }
            // Number of excess rows. For example, 2500 rows with a limit of 1000 gives 1500,
            // deleted as a batch of 1000 and then one of 500; a non-numeric property throws here
            // and is logged.
            long count = ((Number) hibernateTemplate.findByNamedQuery(MetaHistory.SELECT_COUNT).get(0)).longValue() - Long.parseLong(countStr);
            while (0 < count) {
                DetachedCriteria criteria = DetachedCriteria.forClass(MetaHistory.class);
                criteria.addOrder(Order.asc("pk"));
                // A first-result value of -1 sets no offset, and the batch is capped at 1000 rows.
                final List<MetaHistory> list = (List<MetaHistory>) hibernateTemplate.findByCriteria(criteria, -1, 1000 < count ? 1000 : (int) count);
                transactionTemplate.execute(new TransactionCallback<Object>() {

                    @Override
                    public Object doInTransaction(TransactionStatus status) {
                        for (MetaHistory entity : list) {
                            hibernateTemplate.delete(entity);
                        }
                        return null;
                    }
                });
                // Subtracts the rows actually loaded, so a short final batch brings count to zero
                // and ends the loop.
                count -= list.size();
            }
        }
        catch (Throwable th) {
            if (logger.isWarnEnabled()) {
                logger.warn(th.getMessage(), th);
            }
        }
        finally {
            // Cleared in finally so that a failed run does not block later runs.
            active.set(false);
        }
    }

}
