/*
 * Builds and runs the main window. It loads display labels from jsuitcase.ini and opens the card
 * database over JDBC. It then lays out a menu bar, the search tabs, a sash with tabbed category
 * trees beside a results table, and a status label. Each tree is filled from the distinct values
 * of one cards column, and each node below the root carries an unclosed SQL "in(" clause.
 * Selecting a node closes that clause and passes it to doQuery, which the search tabs also call to
 * refill the table and status label. The constructor runs the event loop itself, so it returns
 * only after the window is closed.
 */
package uk.org.dratevel.jsuitcase;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class JSuitcaseShell
{
    private Display display;
    private Table mainTable;
    private TabFolder mainTabs;
    private Connection conn;
    /**
     * Used as the path in the mdbtools JDBC URL, so it is resolved against the working directory.
     */
    private static final String masterFile="Master.mdb";
    /**
     * Keys take the form column.value and map raw database values or label pieces to display text.
     * A "|" in the text separates tree levels, and a mapped value of "-" drops that level.
     */
    private Properties masterProperties;

    /**
     * Package-private so SearchTabSet can put its tab folder in this window.
     */
    Shell shell;

    /**
     * Shows the row count after each query.
     */
    private Label statusLabel;

    public JSuitcaseShell(Display display)
	{
		this.display=display;
		this.shell=new Shell(display);
		System.out.println("JSuitcase starting...");
		try
		{
			// Loaded before generateWidgets because makeTreeList and doQuery read it. If the file
			// can't be read the properties stay empty, and every lookup falls back to the raw
			// value.
			masterProperties=new Properties();
			try(FileInputStream iniStream=new FileInputStream("jsuitcase.ini"))
			{
				masterProperties.load(iniStream);
			}
		}
		catch(IOException ioe)
		{
			System.out.println("Failed to open ini file");
		}

		generateWidgets();
		shell.open();

		// Blocks here until the shell is disposed, for example by the exit dialog.
		while (!shell.isDisposed())
		{
	    	if (!display.readAndDispatch()) display.sleep();
		}
		// Disposing the display here leaves main with nothing to clean up.
		display.dispose();
    }

    private void generateWidgets()
    {
		try
		{
	    	// If loading or connecting fails, the error is only printed and conn stays null. The
	    	// tree fills and queries below then throw inside their own catch blocks, which print
	    	// the exception.
	    	Class.forName("mdbtools.jdbc.Driver");
	    	conn=DriverManager.getConnection("jdbc:mdbtools:"+masterFile);
		}
		catch (Exception e)
		{
	    	System.err.println("failed to open master database");
	    	e.printStackTrace();
		}

		// A single column stacks the shell's children top to bottom in creation order: search
		// tabs, then the sash, then the status label.
		GridLayout mainLayout=new GridLayout();
	    mainLayout.numColumns=1;
	    shell.setLayout(mainLayout);
	    shell.setText("JSuitcase");

        //Generate the menu
		generateMenu();

		//Generate the search parameters tabset
        new SearchTabSet(this);

		//Generate the table and list tabset
		SashForm mainSash=new SashForm(shell,SWT.HORIZONTAL);
		mainTabs=new TabFolder(mainSash,SWT.NONE);
		// Each call adds one tab, and its tree is filled by a SELECT DISTINCT on the named column.
		makeTreeList("Editions","edition");
		makeTreeList("Rarities","rarity");
		makeTreeList("Types","type");
		// The colour tree is built from the cost column, and the special cost handling in
		// makeTreeList turns each cost string into colour groups.
		makeTreeList("Colors","cost");

		//Generate the results table
		mainTable=new Table(mainSash,SWT.MULTI);
		mainTable.setHeaderVisible(true);
		TableColumn nameTableColumn=new TableColumn(mainTable,SWT.LEFT);
		nameTableColumn.setText("Card Name");
		nameTableColumn.setWidth(100);
		TableColumn editionTableColumn=new TableColumn(mainTable,SWT.LEFT);
		editionTableColumn.setText("Edition");
		editionTableColumn.setWidth(50);
		TableColumn costTableColumn=new TableColumn(mainTable,SWT.LEFT);
		costTableColumn.setText("Mana Cost");
		costTableColumn.setWidth(75);
		TableColumn rarityTableColumn=new TableColumn(mainTable,SWT.LEFT);
		rarityTableColumn.setText("Rarity");
		rarityTableColumn.setWidth(50);
	
		// The trees get a quarter of the sash width and the results table three quarters.
		mainSash.setWeights(new int[]{25,75});
		mainSash.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL|GridData.GRAB_VERTICAL|GridData.FILL_BOTH));

		statusLabel=new Label(shell,SWT.LEFT|SWT.HORIZONTAL|SWT.SHADOW_OUT);
		statusLabel.setText("text");
		statusLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	
		// pack lays out the children, then setSize overrides the packed size with a fixed 500 by
		// 400.
		shell.pack();
		shell.setSize(500,400);
    }

    /*
     * Grab information from the DB to fill in the tree list
     */
    private Tree makeTreeList(String treeName,String colName)
    {
		//Add a tab for this tree list
		TabItem newTab=new TabItem(mainTabs,SWT.NONE);
		newTab.setText(treeName);

		// One selection listener per tree runs a query built from the chosen node's stored clause.
		Tree newTree=new Tree(mainTabs,SWT.SINGLE);
		newTree.addListener(SWT.Selection,new Listener ()
		{
			public void handleEvent(Event e)
			{
				try(Statement stmt=conn.createStatement())
				{
		    		String inData;

		    		// An empty selection or the root item, which has no data, does nothing.
		    		if (((Tree)e.widget).getSelection().length==0) return;
		    		inData=(String)((Tree)e.widget).getSelection()[0].getData();
		    		if (inData==null) return;

		    		// The stored data ends without a closing bracket, so the ")" completes it. For
		    		// example, edition in("A-1","A-2" becomes ...where edition in("A-1","A-2")).
		    		doQuery("select name,edition,cost,rarity from cards where "+inData+")");
				}
				catch(Exception ex)
				{
		    		ex.printStackTrace();
				}
	    	}
		});

		newTab.setControl(newTree);

		// Root item labelled with the tab name; every value path below is built under it.
		TreeItem colsItem=new TreeItem(newTree, SWT.NONE);
		colsItem.setText(treeName);

		try(Statement stmt = conn.createStatement())
		{
	    	ResultSet rs=stmt.executeQuery("select distinct "+colName+" from cards");
	    	while (rs.next())
	    	{
				String origValue=rs.getString(colName);
				// Pads hyphens so that space tokenizing splits them out. "Core-Set" becomes "Core
				// - Set", which gives the tokens Core, -, Set; the "-" is then skipped, leaving
				// Core with Set beneath it.
				String thisValue=origValue.replaceAll("\\-"," - ");
				// The padded value is looked up first, so the ini file can replace the whole
				// label, optionally with "|" levels.
				thisValue=masterProperties.getProperty(colName+"."+thisValue,thisValue);
				
				//special handling for cost, split on colours
				if(colName.equals("cost"))
				{
					String cost=origValue.trim();
					String colorType;

					// Starting label for costs with no coloured symbol: a non-empty cost files
					// under Artifact and an empty one under Land.
					if(cost.length()!=0) colorType="Artifact";
					else colorType="Land";
					
					boolean[] colored={false,false,false,false,false,false};
					String[] colors={"White","Red","Green","Blue","Black"};
					char[] colChars={'W','R','G','U','B'};
					boolean hasXFactor=false;
					boolean isSplit=false;
					
					for(int i=0;i<cost.length();i++)
					{
						for(int j=0;j<5;j++)
						{
							// Colour letters are matched in upper case, so each of W, R, G, U and
							// B sets its flag at most once however often it appears.
							if(cost.toUpperCase().charAt(i)==colChars[j])
							{
								colored[j]=true;
								break;
							}
						}
						if(cost.charAt(i)=='X') hasXFactor=true;
						if(cost.charAt(i)=='/') isSplit=true;
					}
					
					int multiCount=0;
					for(int i=0;i<5;i++) if(colored[i]) multiCount++;
					// The "/" split marker takes priority over the colour count.
					if(isSplit) colorType="Multicolored|Split Cards|";
					else
					{
						if(multiCount>1) colorType="Multicolored|"+multiCount+" Colours|";
						else if(multiCount==1) colorType="Mono-Colored|";
					}

					// Five colours are not listed by name. "Multicolored|5 Colours|" plus "|"
					// leaves an empty token, which StringTokenizer skips.
					if(multiCount<5)
					{
						String sep="";
						for(int i=0;i<5;i++)
						{
							if(colored[i])
							{
								colorType+=sep+colors[i];
								sep="/";
							}
						}
					}
					if(hasXFactor) colorType+="|X Mana Cost";
					
					// Trace for "2WU": W and U set, multiCount 2, giving "Multicolored|2
					// Colours|White/Blue|2WU".
					thisValue=colorType+"|"+thisValue;
				}

				// Splits on "|" when the label has one, otherwise on spaces.
				StringTokenizer st=new StringTokenizer(thisValue,(thisValue.indexOf("|")!=-1?"|":" "));
				TreeItem parentItem=newTree.getItems()[0];
				while(st.hasMoreTokens())
				{
					String branch=st.nextToken();
					
					// Rejoins a bracketed phrase split by spaces: "(Fourth" and "Edition)" become
					// "(Fourth Edition)".
					while(branch.charAt(0)=='(' && branch.charAt(branch.length()-1)!=')' && st.hasMoreTokens())
					{
						branch+=" "+st.nextToken();
					}
					
					// Each level can be relabelled separately with a column.piece key.
					branch=masterProperties.getProperty(colName+"."+branch,branch);
					if(branch.equals("-")) continue;
					
					TreeItem[] items=parentItem.getItems();
					boolean addItem=true;
					
					// An existing child with the same text is reused rather than duplicated. Its
					// clause gets this value appended, so selecting a shared parent matches every
					// value beneath it.
					for(int i=0;addItem && i<items.length;i++)
					{
						if(items[i].getText().equals(branch))
						{
							addItem=false;
							parentItem=items[i];
							parentItem.setData(parentItem.getData()+",\""+origValue+"\"");
							break;
						}
					}
					
					if(addItem)
					{
						parentItem=new TreeItem(parentItem,SWT.NONE);

						//Show the edition symbol if we have one
					
						try
						{
							// Tries an edition symbol for every new node. Any load failure is
							// swallowed and leaves the node without an image.
							parentItem.setImage(new Image(display,"images/editions/"+origValue+"_C.gif"));
						}
						catch(Exception exc)
						{
						}
		
						// Left unclosed so that later values can be appended with a comma.
						parentItem.setData(colName+" in(\""+origValue+"\"");
						parentItem.setText(branch);
					}
				}
					
	    	}
	
			rs.close();
		}
		catch(Exception ex)
		{
	    	ex.printStackTrace();
		}

		// Expands the root so the first level shows when the tab opens.
		colsItem.setExpanded(true);
		return newTree;
    }

    private void generateMenu()
    {
		Listener exitListener=new Listener()
		{
			public void handleEvent(Event e)
			{
				MessageBox dialog=new MessageBox(shell,SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL);
				dialog.setText("Question");
				dialog.setMessage("Really Exit?");

				// For a window-close event, doit=false cancels the default close, so the window
				// closes only through dispose after OK.
				if(e.type==SWT.Close)e.doit=false;
				if(dialog.open()==SWT.OK) shell.dispose();
			}
		};
		
		Listener aboutListener=new Listener()
		{
			public void handleEvent(Event e)
			{
				// Application-modal, so the main window takes no input while it is open.
				final Shell s=new Shell(shell,SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);
				s.setText("About");

				GridLayout layout=new GridLayout(1,false);
				layout.verticalSpacing=20;
				layout.marginWidth=10;
				layout.marginHeight=10;
				s.setLayout(layout);

				Label label=new Label(s,SWT.NONE);
				label.setText("JSuitcase V0.1 by J. Doe\n\nThis software is licensed under the GNU General Public License.\n\nSee http://www.gnu.org for details.");

				Button button=new Button(s,SWT.PUSH);
				button.setText("OK");

				GridData data=new GridData();
				data.horizontalAlignment=GridData.CENTER;
				button.setLayoutData(data);
				button.addListener(SWT.Selection,new Listener()
				{
					public void handleEvent(Event e)
					{
						s.dispose();
					}
				});

				s.pack();
				Rectangle parentBounds=shell.getBounds();
                Rectangle bounds=s.getBounds();

                // Centres over the main window: a parent at x=100 and 500 wide with a 300-wide
                // dialog gives x=100+(500-300)/2=200.
                int x=parentBounds.x+(parentBounds.width-bounds.width)/2;
                int y=parentBounds.y+(parentBounds.height-bounds.height)/2;
                s.setLocation(x,y);

				s.open();

				Display display=s.getDisplay();
				// A nested event loop keeps this listener running until OK disposes the dialog.
				while(!s.isDisposed())
				{
					if(!display.readAndDispatch()) display.sleep();
				}
			}
		};
	
		//Exit on ALT-F4 and ctrl-X
		shell.addListener(SWT.Close, exitListener);
		
		//Create the menu bar
    	Menu mb = new Menu(shell, SWT.BAR);
		
		//File menu
    	MenuItem fileItem = new MenuItem(mb, SWT.CASCADE);
    	fileItem.setText ("&File");
    	Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
    	fileItem.setMenu(fileMenu);

    	MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
    	exitItem.setText ("&Exit\tCtrl+X");
    	// Accelerators fire these items' listeners directly; the "\t" text only shows the shortcut
    	// in the menu.
    	exitItem.setAccelerator(SWT.CTRL|'X');
    	exitItem.addListener(SWT.Selection,exitListener);

		//Help menu
    	MenuItem helpItem=new MenuItem(mb,SWT.CASCADE);
    	helpItem.setText("&Help");
    	Menu helpMenu=new Menu(shell,SWT.DROP_DOWN);
    	helpItem.setMenu(helpMenu);
    	MenuItem aboutItem=new MenuItem(helpMenu,SWT.PUSH);
    	aboutItem.setText("&About\tCtrl+A");
    	aboutItem.setAccelerator(SWT.CTRL|'A');
    	aboutItem.addListener(SWT.Selection,aboutListener);
    	
    	shell.setMenuBar(mb);
    }

    /**
     * Runs qry with params bound as strings and replaces the table contents with the results. The
     * result set must have name, edition, cost and rarity columns, because they are read by name.
     */
    final void doQuery(String qry,String... params) throws SQLException
    {
	    try(PreparedStatement stmt=conn.prepareStatement(qry))
	    {
		    // JDBC parameter indexes start at 1.
		    for(int i=0;i<params.length;i++) stmt.setString(i+1,params[i]);
		    ResultSet rs=stmt.executeQuery();
		    // Cleared only after the query has run, so a statement that fails to run leaves the
		    // previous results shown.
		    mainTable.removeAll();
		    int numCards=0;

		    while(rs.next())
		    {
		        TableItem cardItem=new TableItem(mainTable,SWT.NONE);
		        String name=rs.getString("name");
		        String edition=rs.getString("edition");
		        edition=masterProperties.getProperty("edition."+edition,edition);
				// If the mapped edition label has "|" levels, only the last level is shown:
				// "Core|Fourth" displays as "Fourth".
				edition=(edition.indexOf("|")!=-1?edition.substring(edition.lastIndexOf("|")+1):edition);
		        String cost=rs.getString("cost");
		        String rarity=rs.getString("rarity");
		        rarity=masterProperties.getProperty("rarity."+rarity,rarity);

		        cardItem.setText(new String[] {name,edition,cost,rarity});
		        numCards++;
		    }

		    // The count covers only the rows read in this call.
		    statusLabel.setText(numCards+" Cards selected");
		    rs.close();
	    }
    }   

    public static void main(String[] args)
    {
    	// The constructor runs the whole application and returns after the window is closed.
    	Display display = new Display();
    	new JSuitcaseShell(display);
    }
}
