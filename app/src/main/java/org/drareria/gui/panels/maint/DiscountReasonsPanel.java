/*
 * Builds the discount reason maintenance screen by plugging a table definition and
 * DiscountReasonsEditor into JPanelTable. The table definition loads every DiscountReason through
 * a Hibernate query sorted by reason, and the list provider, vectorer, comparator and cell
 * renderer are all derived from it over its single Reason column. The editor is given the panel's
 * m_Dirty, so edits in its field reach the panel's dirty tracking.
 */
package org.drareria.gui.panels.maint;

import javax.swing.ListCellRenderer;

import org.drareria.data.gui.ListCellRendererBasic;
import org.drareria.data.loader.ComparatorCreator;
import org.drareria.data.loader.StaticSentenceHibernateQuery;
import org.drareria.data.loader.TableDefinitionHibernate;
import org.drareria.data.loader.Vectorer;
import org.drareria.data.user.ListProvider;
import org.drareria.data.user.ListProviderHibernate;
import org.drareria.format.Formats;
import org.drareria.gui.AppView;
import org.drareria.hibernate.DiscountReason;
import org.drareria.resources.AppLocal;
import org.drareria.tpv.panels.JPanelTable;

public class DiscountReasonsPanel extends JPanelTable {

    private static final long serialVersionUID = 3046551414631972998L;

    /**
     * Both name/format array pairs describe the one Reason column as a string, and the query sorts
     * rows by the reason text.
     */
    private TableDefinitionHibernate<DiscountReason> tReasons
            = new TableDefinitionHibernate<DiscountReason>(
                    DiscountReason.class,
                    new StaticSentenceHibernateQuery("from DiscountReason order by reason"),
                    new String[]{
                    "Reason"},
                    new Formats[]{
                        Formats.STRING},
                    new String[]{
                        "Reason"},
                    new Formats[]{
                        Formats.STRING});

    private DiscountReasonsEditor jeditor;

    public DiscountReasonsPanel(AppView oApp) {
        super(oApp);
        // The editor is built here, after super(oApp) has run, so it receives the panel's
        // inherited m_Dirty.
        jeditor = new DiscountReasonsEditor(m_Dirty);
    }

    @Override
    public String getTitle() {
        return AppLocal.getInstance().getIntString("Menu.DiscountReasons");
    }

    @Override
    public DiscountReasonsEditor getEditor() {
        return jeditor;
    }

    @Override
    public ListProvider<DiscountReason> getListProvider() {
        // Each call returns a new provider, but all of them read through the same table definition
        // and query.
        return new ListProviderHibernate<DiscountReason>(tReasons);
    }

    @Override
    public Vectorer getVectorer() {
        return tReasons.getVectorerBasic();
    }

    @Override
    public ComparatorCreator getComparatorCreator() {
        return tReasons.getComparatorCreator();
    }

    @Override
    public ListCellRenderer getListCellRenderer() {
        return new ListCellRendererBasic(tReasons.getRenderStringBasic());
    }

    @Override
    public void refreshView() {
    }

    @Override
    public boolean userChanged(String newuser) {
        // Returns true for any user name without checking it.
        return true;
    }
}
