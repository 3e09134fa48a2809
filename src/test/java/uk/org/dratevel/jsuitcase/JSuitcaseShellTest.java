/*
 * Tests the JSuitcase main window by starting it on a fresh Display, with each test's steps queued
 * on a timer before the JSuitcaseShell constructor enters its event loop. run() binds shell to the
 * first open shell when the timer fires, runs the steps, then disposes the window. Helpers find
 * widgets by a depth-first walk of the control tree, so tree, table, text and button indexes
 * follow that walk's order. answer() queues focus and key presses for a native modal dialog that
 * the next step opens. rows() and paths() flatten the table and trees into strings for comparison.
 */
package uk.org.dratevel.jsuitcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GDK;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Test;

/**
 * Drives the main window as main() starts it, with the repo's Master.mdb and jsuitcase.ini. The
 * constructor runs the event loop, so each test queues its steps before building the window.
 */
public class JSuitcaseShellTest
{
	private Display display;
	private Shell shell;

	@After
	public void disposeDisplay()
	{
		// Skips a display that is already disposed by the time the test ends.
		if(!display.isDisposed()) display.dispose();
	}

	@Test
	public void startBuildsTheWindowAndTreesRenamedByTheIni()
	{
		run(new Runnable()
		{
			public void run()
			{
				assertEquals("JSuitcase",shell.getText());
				// paths() sorts its result, so expected lists are in alphabetical order rather
				// than tree order.
				assertEquals(Arrays.asList("Editions","Editions>Core","Editions>Core>Fifth Edition","Editions>Core>Fourth Edition","Editions>MI"),paths(tree(0)));
				assertEquals(Arrays.asList("Rarities","Rarities>Common","Rarities>Rare","Rarities>Uncommon"),paths(tree(1)));
				// Edition nodes show their symbol; a value with no image file keeps its node.
				for(TreeItem edition:tree(0).getItem(0).getItems()) assertNotNull(edition.getImage());
				assertNull(tree(1).getItem(0).getItem(0).getImage());
			}
		});
	}

	@Test
	public void treesNestHyphensRejoinParenthesesDropLevelsAndClassifyColors()
	{
		run(new Runnable()
		{
			public void run()
			{
				assertEquals(Arrays.asList("Types","Types>Artifact","Types>Creature","Types>Creature>Elf","Types>Creature>Goblin","Types>Creature>Merfolk",
						"Types>Enchantment","Types>Enchantment>(Local Aura)","Types>Instant","Types>Land","Types>Sorcery"),paths(tree(2)));
				List<String> colors=paths(tree(3));
				for(String path:new String[]{"Colors>Land","Colors>Artifact>4","Colors>Mono-Colored>Green>G","Colors>Mono-Colored>Red>X Mana Cost>XR",
						"Colors>Multicolored>2 Colours>White/Blue>1WU","Colors>Multicolored>5 Colours>WUBRG","Colors>Multicolored>Split Cards>Red/Green>1R/1G"})
				{
					assertTrue(path,colors.contains(path));
				}
				// The total count makes sure the tree holds nothing beyond the paths the loop
				// checks.
				assertEquals(22,colors.size());
			}
		});
	}

	@Test
	public void nameSearchListsMatchingCardsAndEmptyMatchesAll()
	{
		run(new Runnable()
		{
			public void run()
			{
				search(0,"Ward");
				assertEquals(Arrays.asList("Quiet Ward|Fourth Edition|1W|Common"),rows());
				assertEquals("1 Cards selected",status());
				search(0,"");
				// An empty name matches all ten cards in the database.
				assertEquals(10,rows().size());
				assertEquals("10 Cards selected",status());
			}
		});
	}

	@Test
	public void sqlStatementFillsTableAndBadStatementLeavesIt()
	{
		run(new Runnable()
		{
			public void run()
			{
				search(1,"select name,edition,cost,rarity from cards where rarity=\"R\" order by name");
				List<String> expected=Arrays.asList("Brass Lantern|Fourth Edition|4|Rare","Prism Storm|MI|WUBRG|Rare");
				assertEquals(expected,rows());
				assertEquals("2 Cards selected",status());
				// An invalid statement leaves both the table and the status line from the previous
				// query unchanged.
				search(1,"select nothing from nowhere");
				assertEquals(expected,rows());
				assertEquals("2 Cards selected",status());
			}
		});
	}

	@Test
	public void treeSelectionListsEveryValueBelowTheNode()
	{
		run(new Runnable()
		{
			public void run()
			{
				select(tree(0),"Core");
				// Selecting Core counts the cards under both of its edition nodes.
				assertEquals("7 Cards selected",status());
				select(tree(2),"Land");
				// Rows are sorted because the test does not fix the order in which the selection
				// lists them.
				assertEquals(Arrays.asList("Forest|Fourth Edition||Common","Old Quarry|Fifth Edition||Uncommon"),sorted(rows()));
				select(tree(3),"Artifact");
				assertEquals(Arrays.asList("Brass Lantern|Fourth Edition|4|Rare"),rows());
				select(tree(3),null);
				assertEquals("1 Cards selected",status());
			}
		});
	}

	@Test
	public void resultsTableShowsLastEditionSegmentAndMappedRarity()
	{
		run(new Runnable()
		{
			public void run()
			{
				search(0,"");
				List<String> rows=rows();
				assertTrue(rows.contains("Old Quarry|Fifth Edition||Uncommon"));
				assertTrue(rows.contains("Hill Raider|MI|1R|Uncommon"));
				// Column widths read 0 until GTK has laid the table out.
				while(display.readAndDispatch());
				assertTrue(table().getColumn(3).getWidth()>0);
			}
		});
	}

	@Test
	public void exitAsksAndOnlyOkCloses()
	{
		run(new Runnable()
		{
			public void run()
			{
				MenuItem exitItem=shell.getMenuBar().getItem(0).getMenu().getItem(0);
				// ESC cancels the question that Exit raises, and closing the shell asks the same
				// question; TAB then CR moves focus to the other button and presses it, and only
				// that answer disposes the shell.
				answer(SWT.ESC);
				exitItem.notifyListeners(SWT.Selection,new Event());
				assertFalse(shell.isDisposed());
				answer(SWT.ESC);
				shell.close();
				assertFalse(shell.isDisposed());
				answer(SWT.TAB,SWT.CR);
				shell.close();
				assertTrue(shell.isDisposed());
			}
		});
	}

	@Test
	public void aboutShowsItsTextAndOkClosesIt()
	{
		run(new Runnable()
		{
			public void run()
			{
				// The About dialog blocks the menu listener, so its checks run from a timer inside
				// the dialog's own loop; index 1 is the dialog, after the main shell.
				display.timerExec(200,new Runnable()
				{
					public void run()
					{
						Shell about=display.getShells()[1];
						assertEquals("About",about.getText());
						assertTrue(find(about,Label.class).get(0).getText().startsWith("JSuitcase V0.1"));
						find(about,Button.class).get(0).notifyListeners(SWT.Selection,new Event());
						assertTrue(about.isDisposed());
					}
				});
				shell.getMenuBar().getItem(1).getMenu().getItem(0).notifyListeners(SWT.Selection,new Event());
				// Once the listener returns, the dialog is gone and only the main shell remains.
				assertEquals(1,display.getShells().length);
			}
		});
	}

	/** Builds the window as main() does, runs the steps once it is open, then disposes it. */
	private void run(final Runnable steps)
	{
		display=new Display();
		// The timer has to be queued before the window is built, since the constructor does not
		// return while its event loop runs; the 100 ms delay lets the window open first.
		display.timerExec(100,new Runnable()
		{
			public void run()
			{
				shell=display.getShells()[0];
				try
				{
					steps.run();
				}
				finally
				{
					// Disposing in finally keeps a failing assertion from leaving the window open.
					if(!shell.isDisposed()) shell.dispose();
				}
			}
		});
		new JSuitcaseShell(display);
	}

	/**
	 * Types keys into the question dialog that the next step opens. The dialog is native GTK, which
	 * SWT does not list, so it is given the keyboard focus through GDK first.
	 */
	private void answer(final int... keys)
	{
		// At 300 ms, every visible modal GTK toplevel gets the keyboard focus; the key presses
		// follow at 600 ms. Both timers fire inside the dialog's nested loop.
		display.timerExec(300,new Runnable()
		{
			public void run()
			{
				long toplevels=GTK.gtk_window_list_toplevels();
				for(int i=0;i<OS.g_list_length(toplevels);i++)
				{
					long window=OS.g_list_nth_data(toplevels,i);
					if(GTK.gtk_window_get_modal(window) && GTK.gtk_widget_get_visible(window)) GDK.gdk_window_focus(GTK3.gtk_widget_get_window(window),0);
				}
				// The list returned by gtk_window_list_toplevels is freed here once it has been
				// walked.
				OS.g_list_free(toplevels);
			}
		});
		display.timerExec(600,new Runnable()
		{
			public void run()
			{
				for(int key:keys)
				{
					Event e=new Event();
					e.type=SWT.KeyDown;
					e.keyCode=key;
					// One Event object is reused, so each key is posted as a down then an up with
					// the same code.
					display.post(e);
					e.type=SWT.KeyUp;
					display.post(e);
				}
			}
		});
	}

	/** Enters text into the search tab (0) or the SQL tab (1) and presses its button. */
	private void search(int tab,String text)
	{
		// Indexes follow find's depth-first order, which the tests rely on to put the search tab's
		// widgets before the SQL tab's.
		find(shell,Text.class).get(tab).setText(text);
		find(shell,Button.class).get(tab).notifyListeners(SWT.Selection,new Event());
	}

	/** Selects the first-level node of that name, or the root when name is null. */
	private void select(Tree tree,String name)
	{
		TreeItem item=tree.getItem(0);
		// If several children match, the last one wins; if none match, the root stays selected.
		if(name!=null) for(TreeItem child:item.getItems()) if(child.getText().equals(name)) item=child;
		tree.setSelection(item);
		tree.notifyListeners(SWT.Selection,new Event());
	}

	private Tree tree(int index)
	{
		return find(shell,Tree.class).get(index);
	}

	private Table table()
	{
		return find(shell,Table.class).get(0);
	}

	private String status()
	{
		Control[] children=shell.getChildren();
		// The status label is taken to be the shell's last direct child.
		return ((Label)children[children.length-1]).getText();
	}

	private List<String> rows()
	{
		List<String> rows=new ArrayList<String>();
		for(TableItem item:table().getItems())
		{
			// Joins the four columns with '|', for example "Quiet Ward|Fourth Edition|1W|Common".
			rows.add(item.getText(0)+"|"+item.getText(1)+"|"+item.getText(2)+"|"+item.getText(3));
		}
		return rows;
	}

	private static List<String> sorted(List<String> list)
	{
		// Sorts in place and returns the same list.
		Collections.sort(list);
		return list;
	}

	private static List<String> paths(Tree tree)
	{
		List<String> paths=new ArrayList<String>();
		addPaths(tree.getItem(0),"",paths);
		return sorted(paths);
	}

	private static void addPaths(TreeItem item,String prefix,List<String> paths)
	{
		paths.add(prefix+item.getText());
		// Each child is prefixed with its ancestors joined by '>', for example Editions>Core>Fifth
		// Edition.
		for(TreeItem child:item.getItems()) addPaths(child,prefix+item.getText()+">",paths);
	}

	private static <T> List<T> find(Composite parent,Class<T> type)
	{
		List<T> found=new ArrayList<T>();
		for(Control child:parent.getChildren())
		{
			if(type.isInstance(child)) found.add(type.cast(child));
			// A matching composite is added before its descendants, which gives the depth-first
			// order that callers index into.
			if(child instanceof Composite) found.addAll(find((Composite)child,type));
		}
		return found;
	}
}
