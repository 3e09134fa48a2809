/*
 * Adds a tab folder with two ways to search to the main window: a card-name substring search and a
 * free-form SQL box. Both buttons pass their text to JSuitcaseShell.doQuery, which fills the
 * results table and status label. It must be built while the shell's single-column layout is in
 * place, after the menu and before the sash, so that it sits at the top. Errors from either search
 * are only printed.
 */
package uk.org.dratevel.jsuitcase;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SearchTabSet
{
    private Text searchText,sqlText;
    private Shell shell;
    private JSuitcaseShell suitcase;

    public SearchTabSet(JSuitcaseShell scshell)
    {
		// Only the shell and the query method are used; results go to the window's own table.
		shell=scshell.shell;
		suitcase=scshell;

		TabFolder searchTabs=new TabFolder(shell,SWT.NONE);
	
		searchTabs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		TabItem newTab=new TabItem(searchTabs,SWT.NONE);
		newTab.setText("Search Parameters");
		Group searchParams=new Group(searchTabs,SWT.NONE);
		GridLayout searchLayout=new GridLayout();
		searchLayout.numColumns=2;
		searchParams.setLayout(searchLayout);
		Label nameLikePrompt=new Label(searchParams,SWT.NONE);
		nameLikePrompt.setText("Card Name Contains");
		nameLikePrompt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		// Fills the second grid column beside its label.
		searchText=new Text(searchParams,SWT.SINGLE|SWT.LEFT);
		searchText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button searchButton=new Button(searchParams,SWT.FLAT|SWT.LEFT|SWT.PUSH);
		searchButton.setText("Search");
		GridData gd=new GridData(GridData.GRAB_HORIZONTAL|GridData.HORIZONTAL_ALIGN_END);
		// The button spans both columns, so it sits on its own row, aligned to the right.
		gd.horizontalSpan=2;
		searchButton.setLayoutData(gd);
		newTab.setControl(searchParams);

		searchButton.addListener(SWT.Selection,new Listener ()
		{
			public void handleEvent(Event e)
			{
				try
				{
					// The text is wrapped in % wildcards and bound as a parameter, so "dragon"
					// becomes "%dragon%". Empty text gives "%%", which matches any non-null name.
					suitcase.doQuery("select name,edition,cost,rarity from cards where name like ?","%"+searchText.getText()+"%");
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	
		newTab=new TabItem(searchTabs,SWT.NONE);
		newTab.setText("SQL Statement");
		Group sqlParams=new Group(searchTabs,SWT.NONE);
		GridLayout sqlLayout=new GridLayout();
		sqlLayout.numColumns=2;
		sqlParams.setLayout(sqlLayout);
		Label sqlTextPrompt=new Label(sqlParams,SWT.NONE);
		sqlTextPrompt.setText("SQL SELECT Satement:");
		sqlTextPrompt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		sqlText=new Text(sqlParams,SWT.MULTI|SWT.LEFT);
		sqlText.setSize(100,60);

		gd=new GridData(GridData.FILL_HORIZONTAL|GridData.FILL_VERTICAL);
		// Spans two rows so the button can sit in the second column below the label.
		gd.verticalSpan=2;
		gd.heightHint=80;
		sqlText.setLayoutData(gd);
		Button sqlButton=new Button(sqlParams,SWT.FLAT|SWT.LEFT|SWT.PUSH);
		sqlButton.setText("Execute SQL");
		sqlButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		newTab.setControl(sqlParams);

		sqlButton.addListener(SWT.Selection,new Listener ()
		{
			public void handleEvent(Event e)
			{
				try
				{
					// Runs the text with no parameters. It has to select name, edition, cost and
					// rarity, because doQuery reads those columns by name.
					suitcase.doQuery(sqlText.getText());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
    }
}
