/*
 * Drives the SWT dialogs that DbFactory shows while it opens a connection, with the JUnit thread
 * acting as the UI thread. withPerson runs the factory call on a daemon thread and spins the event
 * loop here in the meantime. A timer callback plays the person: it answers the first visible
 * dialog other than the main shell with the next queued answer and records what it did in seen.
 * The tests then compare seen and the status code with what each answer should lead to. JUnit
 * creates a new instance for each test, so answers and seen start empty in every test.
 */
package de.vw.exam.client.utilities.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.vw.exam.client.utilities.hibernate.example.Example;
import de.vw.exam.client.utilities.hibernate.example.ExampleModelPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 and 9: the progress dialog and the dialogs of the schema maintenance, driven as a person would from the UI
 * thread's event loop (under Xvfb). The test thread is the UI thread, with an active main shell as the application's.
 */
public class DialogTest {

	/**
	 * Shared by all tests and set up once in openMainShell.
	 */
	private static Display display;

	private static Shell main;

	/** What the person answers, in turn: a button's label, or "type:" and the text to type before pressing OK. */
	private final List<String> answers = new ArrayList<>();

	/** The titles of the dialogs seen, and what happened there. */
	private final List<String> seen = new ArrayList<>();

	@BeforeClass
	public static void openMainShell() throws Exception {
		TestDb.start();
		display = Display.getDefault();
		main = new Shell(display);
		main.setText("exam client");
		main.setSize(400, 300);
		main.open();
		// The tests expect the main shell to be the active shell, standing in for the
		// application's window.
		activate();
	}

	private static void activate() {
		main.forceActive();
		// Waits up to 5 seconds for activation; if it never happens, the loop simply ends without
		// failing.
		long end = System.currentTimeMillis() + 5000;
		while (display.getActiveShell() != main && System.currentTimeMillis() < end) {
			display.readAndDispatch();
		}
	}

	/**
	 * Runs the job in another thread while the event loop runs here and the person answers the dialogs.
	 */
	private <T> T withPerson(Callable<T> job, String... answered) throws Exception {
		// Answers are queued before the job starts, so the first dialog can be answered as soon as
		// it appears.
		answers.addAll(Arrays.asList(answered));
		activate();
		FutureTask<T> task = new FutureTask<>(job);
		Thread thread = new Thread(task);
		// A daemon thread, so a job still blocked on a dialog after the timeout does not keep the
		// JVM alive.
		thread.setDaemon(true);
		thread.start();
		Runnable person = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					// At most one dialog is answered per tick, then the break and the 50 ms
					// reschedule let any next dialog appear first. A dialog for which no answer is
					// left stays open until the timeout.
					if (shell != main && shell.isVisible() && !answers.isEmpty()) {
						answer(shell, answers.remove(0));
						break;
					}
				}
				// Rescheduling stops once the job has finished.
				if (!task.isDone()) {
					display.timerExec(50, this);
				}
			}
		};
		display.timerExec(50, person);
		// If the job still runs after 60 seconds, for example because a dialog appeared with no
		// answer queued, the test fails and lists the dialogs seen so far.
		long end = System.currentTimeMillis() + 60000;
		while (!task.isDone()) {
			assertTrue("dialogs left unanswered after " + seen, System.currentTimeMillis() < end);
			// readAndDispatch returns false when no event was waiting; the 10 ms sleep then avoids
			// a busy loop while the job thread works.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		// get rethrows anything the job threw, wrapped in an ExecutionException.
		return task.get();
	}

	private void answer(Shell shell, String answer) {
		String label = answer;
		// "type:abc" puts "abc" into the first Text found and then presses OK.
		if (answer.startsWith("type:")) {
			find(shell, Text.class).get(0).setText(answer.substring("type:".length()));
			label = "OK";
		}
		Button button = button(shell, label);
		// A disabled button cannot be pressed, for example OK after a wrong password. It is
		// recorded as disabled and Cancel is pressed instead; oldSchemaNeedsThePassword expects
		// exactly that pair in seen.
		if (!button.isEnabled()) {
			seen.add(shell.getText() + ": " + label + " disabled");
			button = button(shell, "Cancel");
			label = "Cancel";
		}
		seen.add(shell.getText() + ": " + label);
		// A Selection event runs the button's listeners as a click would, without moving the
		// pointer.
		button.notifyListeners(SWT.Selection, new Event());
		// The main shell is made active again after each answer, ready for the next dialog.
		main.forceActive();
	}

	private static Button button(Shell shell, String label) {
		for (Button button : find(shell, Button.class)) {
			// Mnemonic ampersands are removed, so "&OK" matches "OK".
			if (button.getText().replace("&", "").equals(label)) {
				return button;
			}
		}
		throw new AssertionError("no button " + label + " in " + shell.getText());
	}

	/**
	 * Searches depth-first with the control itself first, so the first Text in the list is the one
	 * met first in that order.
	 */
	private static <W extends Control> List<W> find(Control control, Class<W> type) {
		List<W> result = new ArrayList<>();
		if (type.isInstance(control)) {
			result.add(type.cast(control));
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				result.addAll(find(child, type));
			}
		}
		return result;
	}

	/**
	 * Holds only the migration flag: "false" declines and "true" accepts the migration without a
	 * dialog, as forcedAnswers checks.
	 */
	private static Properties migration(String value) {
		Properties props = new Properties();
		props.setProperty(DbConnection.CONFIG_PROPERTY_DO_MIGRATION, value);
		return props;
	}

	@Test
	public void connectionBehindTheProgressDialog() throws Exception {
		IProject project = TestDb.project("progress");
		List<String> titles = new ArrayList<>();
		Runnable watcher = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell != main && shell.isVisible() && !titles.contains(shell.getText())) {
						titles.add(shell.getText());
					}
				}
				display.timerExec(20, this);
			}
		};
		// The watcher records every dialog title while the factory call runs on this thread;
		// timerExec(-1, watcher) cancels it once the call returns.
		display.timerExec(0, watcher);
		DbConnection connection = DbFactory.createDbConnectionShowingProgressDialog(project, null, main);
		display.timerExec(-1, watcher);
		assertNotNull(connection);
		assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, connection.getStatus().getCode());
		assertSame(connection, DbFactory.getDbConnection(project));
		// Only the title is checked: while the progress dialog is open the event loop must run,
		// which lets the watcher see it.
		assertTrue(titles.toString(), titles.contains("Progress Information"));
		connection.dispose();
	}

	@Test
	public void forcedAnswers() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		// A schema version below the model's makes the schema old; status 13 is what these tests
		// expect whenever the migration is declined.
		model.dbSchemaVersion = "0.9";
		DbConnection declined = DbFactory.createDbConnection(TestDb.project("declined"), migration("false"), null);
		// With migration forced to false, no dialog is needed and the schema is not maintained.
		assertEquals(13, declined.getStatus().getCode());
		assertEquals(0, model.schemaMaintained.get());
		declined.dispose();

		DbConnection accepted = DbFactory.createDbConnection(TestDb.project("accepted"), migration("true"), null);
		assertEquals(1, model.schemaMaintained.get());
		assertTrue(accepted.getStatus().isOK());
		accepted.dispose();
	}

	@Test
	public void messageBoxAnsweredOkOrCancel() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		// implicitMaintenance makes the factory ask the person before it maintains the schema; the
		// last test shows that without it nobody is asked.
		model.implicitMaintenance = true;
		IProject project = TestDb.project("asked");
		DbConnection cancelled = withPerson(() -> DbFactory.createDbConnection(project, null), "Cancel");
		// Cancel leaves the empty schema as it is, so the status stays no-schema and nothing is
		// maintained.
		assertEquals(DbConnection.STATUS_CODE_NO_SCHEMA, cancelled.getStatus().getCode());
		assertEquals(0, model.schemaMaintained.get());
		cancelled.dispose();

		DbConnection created = withPerson(() -> DbFactory.createDbConnection(project, null), "OK");
		assertTrue(created.getStatus().isOK());
		assertEquals(1, model.schemaMaintained.get());
		// seen lists each dialog's title with the button pressed, in order across both calls.
		assertEquals("[Empty or wrong database schema: Cancel, Empty or wrong database schema: OK]", seen.toString());
		created.dispose();
	}

	@Test
	public void oldSchemaNeedsThePassword() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		model.implicitMaintenance = true;
		IProject project = TestDb.project("oldschema");
		// A current schema is created first, so the later calls meet an existing schema; the
		// counter and seen are then reset so that only the old-schema runs are checked.
		DbConnection current = withPerson(() -> DbFactory.createDbConnection(project, null), "OK");
		assertTrue(current.getStatus().isOK());
		current.dispose();
		model.schemaMaintained.set(0);
		seen.clear();

		model.dbSchemaVersion = "0.9";
		// The wrong password leaves OK disabled, so answer presses Cancel instead, the migration
		// is declined and the status is 13.
		DbConnection declined = withPerson(() -> DbFactory.createDbConnection(project, null), "OK", "type:wrong");
		assertEquals(13, declined.getStatus().getCode());
		assertEquals(0, model.schemaMaintained.get());
		declined.dispose();
		assertEquals("[Old database schema: OK, Database Password: OK disabled, Database Password: Cancel]", seen.toString());

		seen.clear();
		// With the right password OK is enabled and the migration runs once.
		DbConnection migrated = withPerson(() -> DbFactory.createDbConnection(project, null), "OK", "type:" + Example.PASSWORD);
		assertTrue(migrated.getStatus().isOK());
		assertEquals(1, model.schemaMaintained.get());
		assertEquals("[Old database schema: OK, Database Password: OK]", seen.toString());
		migrated.dispose();
	}

	@Test
	public void withoutImplicitMaintenanceNobodyIsAsked() throws Exception {
		ExampleModelPlugin model = TestDb.start();
		model.dbSchemaVersion = "0.9";
		// An answer is queued, but with implicit maintenance off no dialog appears, so seen stays
		// empty and the status is 13.
		DbConnection connection = withPerson(() -> DbFactory.createDbConnection(TestDb.project("notasked"), null), "OK");
		assertEquals(13, connection.getStatus().getCode());
		assertEquals(0, model.schemaMaintained.get());
		assertEquals("[]", seen.toString());
		connection.dispose();
	}
}
