/*
 * Presents the browser's preferences on two LCDUI forms and writes them into the static Settings
 * fields. The constructor loads stored values, builds the main form, then builds the advanced
 * form, and fills every widget from Settings. The advanced form's accept command (commands[7])
 * checks its inputs and copies them only into this object's pending fields. The main form's OK
 * (commands[0]) writes those pending fields and the main widgets to Settings, saves, and reports
 * to the owner's controller. A confirm form is rebuilt for each prompt and runs either a reset to
 * defaults or a reorganizing of the record stores.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Main preferences form. It owns a second advancedForm for advanced options and a confirmForm for
 * the reset and Optimize memory prompts. Values are copied to Settings only when commands[0] is used.
 */
public final class SettingsForm extends Form implements CommandListener
{
	/**
	 * commandAction matches commands by reference, so the array positions are fixed.
	 */
	private final Command commands[] =
	{
		new Command(fx.settingsOptions[0], Command.OK, 1),
		new Command(fx.settingsOptions[1], Command.CANCEL, 1),
		new Command(fx.settingsOptions[2], Command.OK, 5),
		new Command(fx.settingsOptions[3], Command.OK, 6),
		new Command(fx.settingsOptions[4], Command.OK, 1),
		new Command(fx.settingsOptions[5], Command.CANCEL, 1),
		new Command(fx.settingsOptions[6], Command.OK, 4),
		new Command(fx.settingsOptions[7], Command.OK, 1),
		new Command(fx.settingsOptions[8], Command.CANCEL, 1)
	};
	/**
	 * Every screen change, whether to this form, advancedForm, confirmForm or back to owner, goes
	 * through this display.
	 */
	private FakeDisplay display;
	private TextField cachePagesField = new TextField(fx.settingsOptions[9], null, 5, TextField.NUMERIC);
	private ChoiceGroup cookieChoice = new ChoiceGroup(fx.settingsOptions[10], Choice.MULTIPLE);
	private ChoiceGroup javaScriptChoice = new ChoiceGroup(fx.settingsOptions[12], Choice.MULTIPLE);
	private ChoiceGroup imageQualityChoice = new ChoiceGroup(fx.settingsOptions[13], Choice.EXCLUSIVE);
	private ChoiceGroup fontSizeChoice = new ChoiceGroup(fx.settingsOptions[14], Choice.EXCLUSIVE);
	private ChoiceGroup partSizeChoice = new ChoiceGroup(fx.settingsOptions[15], Choice.EXCLUSIVE);
	private Form advancedForm = new Form(fx.settingsOptions[6]);
	private TextField scrollbarWidthField = new TextField(fx.settingsOptions[18], null, 2, TextField.NUMERIC);
	private ChoiceGroup smoothScrollChoice = new ChoiceGroup(fx.settingsOptions[19], Choice.MULTIPLE);
	private TextField trafficLimitField = new TextField(fx.settingsOptions[20], null, 3, TextField.NUMERIC);
	private int trafficLimit = 300;
	private ChoiceGroup hourChoice = new ChoiceGroup(fx.settingsOptions[22], Choice.EXCLUSIVE);
	/**
	 * Hours between the hour picked in hourChoice and the real hour at the moment commands[7] ran;
	 * refreshUi adds it back to the current hour.
	 */
	private int hourOffset = 0;
	private ChoiceGroup rotationChoice = new ChoiceGroup(fx.settingsOptions[23], Choice.EXCLUSIVE);
	private int rotationIndex = 0;
	private ChoiceGroup signatureEnabledGroup = new ChoiceGroup(fx.settingsOptions[24], Choice.MULTIPLE);
	private TextField signatureField = new TextField(fx.settingsOptions[25], "", 10, 0x10000);
	/**
	 * Together with signatureEnabled, this holds the advanced form's accepted signature until
	 * saveSettings copies it into Settings.
	 */
	private String signatureText;
	private boolean signatureEnabled;
	private ChoiceGroup skinChoice = new ChoiceGroup(fx.settingsOptions[26], Choice.EXCLUSIVE);
	private int skinIndex = 0;
	private boolean taskbarHidden;
	private ChoiceGroup taskbarHiddenChoice = new ChoiceGroup(fx.settingsOptions[27], Choice.MULTIPLE);
	private ChoiceGroup fullScreenChoice = new ChoiceGroup(fx.settingsOptions[28], Choice.MULTIPLE);
	/** "Login password saving": the account box's Login stores the pair. */
	private boolean savePassword = true;
	private ChoiceGroup savePasswordChoice = new ChoiceGroup(fx.settingsOptions[29], Choice.MULTIPLE);
	/**
	 * originalTaskbarHidden and originalFullScreen are snapshots taken in loadFromSettings, and
	 * notifyChanged compares the current choices with them.
	 */
	private boolean originalTaskbarHidden;
	private boolean originalFullScreen;
	private ChoiceGroup browserTypeChoice = new ChoiceGroup(fx.settingsOptions[34], Choice.EXCLUSIVE);
	private ChoiceGroup userAgentChoice = new ChoiceGroup(fx.settingsOptions[35], Choice.EXCLUSIVE);
	private ChoiceGroup smallScreenChoice = new ChoiceGroup(fx.settingsOptions[37], Choice.MULTIPLE);
	private ChoiceGroup colorChoice = new ChoiceGroup(fx.settingsOptions[38], Choice.EXCLUSIVE);
	private TextField colorField = new TextField(fx.settingsOptions[39], null, 8, TextField.NUMERIC);
	private TextField maxMemoryField = new TextField("", null, 8, TextField.NUMERIC);
	private TextField lineSpacingField = new TextField(fx.settingsOptions[40], null, 1, TextField.NUMERIC);
	private int lineSpacing;
	/**
	 * Bytes held back from totalMemory; maxMemoryField shows the rest in K, so a reserve of 48,000
	 * with 2,048,000 total shows 1953.
	 */
	private long memoryReserve = 8000L;
	/**
	 * Read from the runtime in refreshUi, and commands[7] checks the memory field against this
	 * value, so refreshUi must have run first.
	 */
	private long totalMemory;
	/**
	 * An RGB value, either one of the four presets mapped in refreshUi and commands[7] or a custom
	 * number typed into colorField.
	 */
	private int colorValue = 0xffffff;
	private int browserTypeIndex = 0;
	private int userAgentIndex = 0;
	private int scrollbarWidth;
	private int currentHour = 0;
	private StringItem statusItem;
	/**
	 * Stays null until showInfo builds it, and it is replaced on every prompt.
	 */
	private Form confirmForm;
	public BrowserPage owner;
	/**
	 * List index equals array index, so a chosen entry maps straight back to its size; 0 gets its
	 * own label and the others read like "8K".
	 */
	private int partSizes[] = {
		0, 8, 15, 25, 50, 100, 200
	};
	private ChoiceGroup preloadChoice = new ChoiceGroup(fx.settingsOptions[41], Choice.EXCLUSIVE);
	private ChoiceGroup compressionChoice = new ChoiceGroup(fx.settingsOptions[42], Choice.MULTIPLE);
	private ChoiceGroup downloadTypeChoice = new ChoiceGroup(fx.settingsOptions[43], Choice.EXCLUSIVE);
	private ChoiceGroup networkChoice = new ChoiceGroup(fx.settingsOptions[11], Choice.EXCLUSIVE);
	private TextField serverField = new TextField(fx.settingsOptions[17], "", 64, TextField.ANY);
	private ChoiceGroup trafficChoice = new ChoiceGroup(fx.settingsOptions[21], Choice.MULTIPLE);
	private ChoiceGroup backlightChoice = new ChoiceGroup(fx.settingsOptions[32], Choice.MULTIPLE);
	private TextField radianceField = new TextField(fx.settingsOptions[33], null, 3, TextField.NUMERIC);

	static
	{
		// Reports this class to MultiME under the name "fv" when the class is initialized.
		MultiME.classLoaded("fv");
	}

	public SettingsForm(FakeDisplay display, BrowserPage owner, boolean flag)
	{
		// The order matters: Settings.load must run before buildPreferences, because
		// loadFromSettings and refreshUi read the Settings fields. Adding commands[0] again inside
		// buildPreferences has no effect, since LCDUI ignores a command that is already on the
		// screen.
		super(fx.settingsOptions[44]);
		this.display = display;
		this.owner = owner;
		addCommand(commands[0]);
		addCommand(commands[1]);
		setCommandListener(this);
		Settings.load();
		buildPreferences();
	}

	/**
	 * Copies Settings into the pending fields and selects the main form's widgets. The advanced
	 * widgets are set afterwards by refreshUi from those fields. Every choice must already hold
	 * its entries, because selecting an index past the end throws IndexOutOfBoundsException.
	 */
	private void loadFromSettings()
	{
		signatureText = Settings.signatureText;
		signatureEnabled = Settings.signatureEnabled;
		rotationIndex = Settings.rotation;
		hourOffset = Settings.hourOffset;
		skinIndex = Settings.skin;
		memoryReserve = Settings.memoryReserve;
		scrollbarWidth = Settings.scrollbarWidth;
		colorValue = Settings.backgroundColor;
		browserTypeIndex = Settings.browserType;
		userAgentIndex = Settings.uaType;
		lineSpacing = Settings.lineSpacing;
		savePassword = Settings.savePassword;
		originalFullScreen = Settings.fullScreen;
		originalTaskbarHidden = Settings.taskbarHidden;
		trafficLimit = Settings.trafficLimit;
		taskbarHidden = Settings.taskbarHidden;
		cachePagesField.setString(String.valueOf(Settings.cachePages));
		fontSizeChoice.setSelectedIndex(Settings.fontSize, true);
		imageQualityChoice.setSelectedIndex(Settings.imageQuality, true);
		// A stored part size that is missing from partSizes selects entry 0, the non-K entry.
		partSizeChoice.setSelectedIndex(findPartSizeIndex(), true);
		// For a MULTIPLE group with a single "ON" entry, index 0 with a boolean ticks or clears
		// that one box.
		cookieChoice.setSelectedIndex(0, Settings.cookies);
		javaScriptChoice.setSelectedIndex(0, Settings.javaScript);
		smallScreenChoice.setSelectedIndex(0, Settings.smallScreen);
		smoothScrollChoice.setSelectedIndex(0, Settings.smoothScroll);
		fullScreenChoice.setSelectedIndex(0, Settings.fullScreen);
		preloadChoice.setSelectedIndex(Settings.preload, true);
	}

	private void buildPreferences()
	{
		// Entries are appended before loadFromSettings runs, so that its setSelectedIndex calls
		// find the indices they select.
		setCommandListener(this);
		addCommand(commands[0]);
		addCommand(commands[3]);
		addCommand(commands[2]);
		addCommand(commands[6]);
		append(cachePagesField);
		fontSizeChoice.append(fx.settingsOptions[48], null);
		fontSizeChoice.append(fx.settingsOptions[49], null);
		fontSizeChoice.append(fx.settingsOptions[50], null);
		append(fontSizeChoice);
		imageQualityChoice.append(fx.settingsOptions[51], null);
		imageQualityChoice.append(fx.settingsOptions[52], null);
		imageQualityChoice.append(fx.settingsOptions[53], null);
		imageQualityChoice.append(fx.settingsOptions[54], null);
		imageQualityChoice.append(fx.settingsOptions[55], null);
		append(imageQualityChoice);
		// Builds the labels in array order; for example, partSizes[3] = 25 becomes "25K" at list
		// index 3.
		for(int k = 0; k < partSizes.length; k++)
		{
			if(partSizes[k] == 0)
			{
				partSizeChoice.append(fx.settingsOptions[56], null);
			} else
			{
				partSizeChoice.append(new StringBuffer().append(partSizes[k]).append("K").toString(), null);
			}
		}

		append(partSizeChoice);
		cookieChoice.append(fx.settingsOptions[57], null);
		append(cookieChoice);
		javaScriptChoice.append(fx.settingsOptions[58], null);
		append(javaScriptChoice);
		smallScreenChoice.append("ON", null);
		append(smallScreenChoice);
		smoothScrollChoice.append("ON", null);
		append(smoothScrollChoice);
		fullScreenChoice.append("ON", null);
		append(fullScreenChoice);
		preloadChoice.append(fx.settingsOptions[64], null);
		preloadChoice.append(fx.settingsOptions[65], null);
		preloadChoice.append(fx.settingsOptions[66], null);
		append(preloadChoice);
		loadFromSettings();
		buildAdvancedForm();
	}

	/**
	 * Fills the advanced form from the pending fields and from some Settings fields directly. It
	 * range-checks the stored numbers first so that the widget calls get usable values.
	 */
	private void refreshUi()
	{
		taskbarHiddenChoice.setSelectedIndex(0, taskbarHidden);
		browserTypeChoice.setSelectedIndex(browserTypeIndex, true);
		// The user agent index comes from stored settings and may be out of range for the four entries,
		// so it falls back to 0.
		if(userAgentIndex >= userAgentChoice.size() || userAgentIndex < 0)
		{
			userAgentIndex = 0;
		}

		userAgentChoice.setSelectedIndex(userAgentIndex, true);
		skinChoice.setSelectedIndex(skinIndex, true);
		rotationChoice.setSelectedIndex(rotationIndex, true);
		lineSpacingField.setString((new StringBuffer()).append(lineSpacing).append("").toString());
		// Maps the four preset colours to entries 1 to 4 and white to entry 0. Any other value
		// selects entry 0 and is shown in decimal in colorField; for example, 0x123456 shows as
		// 1193046.
		if(colorValue == 0xe6e6e6)
		{
			colorChoice.setSelectedIndex(1, true);
		} else
		if(colorValue == 0xdfffff)
		{
			colorChoice.setSelectedIndex(2, true);
		} else
		if(colorValue == 0xf8bcfe)
		{
			colorChoice.setSelectedIndex(3, true);
		} else
		if(colorValue == 0)
		{
			colorChoice.setSelectedIndex(4, true);
		} else
		if(colorValue == 0xffffff)
		{
			colorChoice.setSelectedIndex(0, true);
		} else
		{
			colorChoice.setSelectedIndex(0, true);
			colorField.setString((new StringBuffer()).append(colorValue).append("").toString());
		}
		Calendar calendar = Calendar.getInstance();
		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		// Offsets from -23 to 23, as a save makes them, are added back round the clock: at 22 an
		// offset of 3 shows 1, and at 2 an offset of -4 shows 22.
		if(hourOffset > -24 && hourOffset < 24)
		{
			currentHour = (currentHour + hourOffset + 24) % 24;
		}
		int minute = calendar.get(Calendar.MINUTE);
		// The list is rebuilt on each refresh because every label carries the current minute,
		// unpadded, such as "9:5" at five past.
		hourChoice.deleteAll();
		for(int k = 0; k < 24; k++)
		{
			hourChoice.append((new StringBuffer()).append(k).append(":").append(minute).toString(), null);
		}

		// An hour outside 0 to 23 falls back to the real hour, since the list holds only indices 0
		// to 23.
		if(currentHour < 0 || currentHour >= 24)
		{
			currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		}
		hourChoice.setSelectedIndex(currentHour, true);
		// A stored width outside -99 to 99 falls back to 2.
		if(scrollbarWidth > 99 || scrollbarWidth < -99)
		{
			scrollbarWidth = 2;
		}
		scrollbarWidthField.setString(String.valueOf(scrollbarWidth));
		// Traffic limits outside -999 to 999 are replaced by the default 300.
		if(trafficLimit > 999 || trafficLimit < -999)
		{
			trafficLimit = 300;
		}
		trafficLimitField.setString(Utils.withPrefix("", String.valueOf(trafficLimit)));
		totalMemory = Runtime.getRuntime().totalMemory();
		// The label shows the accepted range: half of totalMemory in K, computed as
		// totalMemory/2048, up to totalMemory less 8000 bytes in K.
		maxMemoryField.setLabel(Utils.formatLabel(fx.settingsOptions[68], String.valueOf(totalMemory / 2048L), "-", String.valueOf((totalMemory - 8000L) / 1024L), "K)"));
		maxMemoryField.setString(String.valueOf((totalMemory - memoryReserve) / 1024L));
		signatureEnabledGroup.setSelectedIndex(0, signatureEnabled);
		signatureField.setString(signatureText);
		// These advanced widgets are filled straight from Settings, with no pending field, and
		// saveSettings reads them back straight from the widgets.
		compressionChoice.setSelectedIndex(0, Settings.compression);
		downloadTypeChoice.setSelectedIndex(Settings.downloadType, true);
		networkChoice.setSelectedIndex(Settings.networkType, true);
		serverField.setString(Settings.dispatchServer);
		trafficChoice.setSelectedIndex(0, Settings.trafficOff);
		backlightChoice.setSelectedIndex(0, Settings.backlight);
		radianceField.setString(String.valueOf(Settings.backlightLevel));
		savePasswordChoice.setSelectedIndex(0, savePassword);
	}

	private void buildAdvancedForm()
	{
		// commands[8] leaves the form and commands[7] accepts it; the commandAction of this same
		// form handles both.
		advancedForm.addCommand(commands[8]);
		advancedForm.addCommand(commands[7]);
		advancedForm.setCommandListener(this);
		taskbarHiddenChoice.append("ON", null);
		advancedForm.append(taskbarHiddenChoice);
		browserTypeChoice.append("Web", null);
		browserTypeChoice.append("Wap", null);
		advancedForm.append(browserTypeChoice);
		downloadTypeChoice.append(fx.settingsOptions[70], null);
		downloadTypeChoice.append(fx.settingsOptions[71], null);
		downloadTypeChoice.append(fx.settingsOptions[47], null);
		advancedForm.append(downloadTypeChoice);
		userAgentChoice.append(fx.settingsOptions[72], null);
		userAgentChoice.append(fx.settingsOptions[73], null);
		userAgentChoice.append(fx.settingsOptions[74], null);
		userAgentChoice.append(fx.settingsOptions[75], null);
		advancedForm.append(userAgentChoice);
		skinChoice.append(fx.settingsOptions[77], null);
		skinChoice.append(fx.settingsOptions[78], null);
		skinChoice.append(fx.settingsOptions[79], null);
		skinChoice.append(fx.settingsOptions[80], null);
		skinChoice.append(fx.settingsOptions[81], null);
		skinChoice.append(fx.settingsOptions[82], null);
		advancedForm.append(skinChoice);
		rotationChoice.append(fx.settingsOptions[83], null);
		rotationChoice.append(fx.settingsOptions[84], null);
		advancedForm.append(rotationChoice);
		advancedForm.append(lineSpacingField);
		colorChoice.append(fx.settingsOptions[85], null);
		colorChoice.append(fx.settingsOptions[86], null);
		colorChoice.append(fx.settingsOptions[87], null);
		colorChoice.append(fx.settingsOptions[88], null);
		colorChoice.append(fx.settingsOptions[89], null);
		advancedForm.append(colorChoice);
		advancedForm.append(colorField);
		advancedForm.append(hourChoice);
		advancedForm.append(scrollbarWidthField);
		advancedForm.append(trafficLimitField);
		advancedForm.append(maxMemoryField);
		signatureEnabledGroup.append(fx.settingsOptions[90], null);
		advancedForm.append(signatureEnabledGroup);
		advancedForm.append(signatureField);
		compressionChoice.append(fx.settingsOptions[42], null);
		advancedForm.append(compressionChoice);
		networkChoice.append(fx.settingsOptions[45], null);
		networkChoice.append(fx.settingsOptions[46], null);
		advancedForm.append(networkChoice);
		advancedForm.append(serverField);
		trafficChoice.append(fx.settingsOptions[57], null);
		advancedForm.append(trafficChoice);
		backlightChoice.append(fx.settingsOptions[67], null);
		advancedForm.append(backlightChoice);
		advancedForm.append(radianceField);
		savePasswordChoice.append(fx.settingsOptions[62], null);
		advancedForm.append(savePasswordChoice);
		// Called last because it selects entries in the choices appended above.
		refreshUi();
	}

	/**
	 * Commands come from three screens: this form, advancedForm and confirmForm.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		// When MultiME reports the command as already handled, nothing else runs.
		if(MultiME.previewCommandAction(this, command, displayable))
		{
			return;
		}
		if(command == commands[1])
		{
			// Cancel writes nothing to Settings. The edits stay in the widgets and pending fields,
			// and the start page is redrawn when the owner's URL uses the "startpage:" scheme.
			if(owner.page.url != null && owner.page.url.startsWith("startpage:"))
			{
				owner.showStartPage(true);
			}
			display.setCurrent(owner);
		} else
		if(command == commands[2])
		{
			// This only opens confirmForm; the memory work runs later, from commands[4].
			showInfo(fx.settingsOptions[92], fx.settingsOptions[2]);
		} else
		if(command == commands[5])
		{
			// commands[5] is the back command on confirmForm.
			display.setCurrent(this);
		} else
		if(command == commands[3])
		{
			showInfo(fx.settingsOptions[94], fx.settingsOptions[95]);
		} else
		if(command == commands[0])
		{
			try
			{
				// If saveSettings throws on the page count, the alert returns to this form;
				// otherwise Settings is saved, the controller is told, and the alert returns to
				// owner.
				saveSettings();
				notifyChanged();
				Utils.showAlert(display, fx.settingsOptions[96], owner);
			}
			catch(Exception e)
			{
				Utils.showAlert(display, (new StringBuffer()).append(fx.settingsOptions[97]).append(e.getMessage()).toString(), this);
			}
		} else
		if(command == commands[4])
		{
			// The title tells the two confirmations apart. settingsOptions[95] is set only by the
			// commands[3] path, which resets to defaults; the commands[2] path (Optimize
			// memory) reorganizes the record stores. commands[4] exists only on confirmForm, so confirmForm is non-null here.
			if(confirmForm.getTitle().equals(fx.settingsOptions[95]))
			{
				restoreDefaults();
			} else
			{
				reorganizeStores();
			}
		} else
		if(command == commands[6])
		{
			display.setCurrent(advancedForm);
		} else
		if(command == commands[8])
		{
			// Leaving with commands[8] copies nothing, so the pending fields keep their last
			// accepted values.
			display.setCurrent(this);
		} else
		if(command == commands[7])
		{
			// The scrollbar width is capped at owner.maxScrollbarWidth. The whole save is rejected before
			// any field is changed.
			int width = Utils.parseInt(scrollbarWidthField.getString().trim());
			if(width > owner.maxScrollbarWidth)
			{
				Utils.showAlert(display, fx.settingsOptions[99], advancedForm);
				return;
			}
			// A ticked signature needs non-blank text, or the form stays open. Unticking stores an
			// empty text.
			boolean flag = signatureEnabledGroup.isSelected(0);
			if(flag)
			{
				String s;
				if((s = signatureField.getString().trim()).length() == 0)
				{
					Utils.showAlert(display, fx.settingsOptions[100], advancedForm);
					return;
				}
				signatureText = s;
			} else
			{
				signatureText = "";
			}
			signatureEnabled = flag;
			// The offset is the picked hour less the real hour. Picking 1 at 22:00 stores -21, and
			// refreshUi later computes (22 - 21 + 24) % 24 = 1. With no selection,
			// getSelectedIndex returns -1 and the offset becomes 0.
			currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			if(hourChoice.getSelectedIndex() >= 0)
			{
				hourOffset = hourChoice.getSelectedIndex() - currentHour;
			} else
			{
				hourOffset = 0;
			}
			trafficLimit = Utils.parseInt(trafficLimitField.getString());
			rotationIndex = rotationChoice.getSelectedIndex();
			skinIndex = skinChoice.getSelectedIndex();
			long usableK;
			// Accepted values, in K, run from totalMemory/2 up to totalMemory - 8000 bytes, the range
			// the label shows. With totalMemory 2,048,000 that is 1000 to 1992 K, and anything
			// outside that leaves the form open.
			if((usableK = Utils.parseInt(maxMemoryField.getString().trim())) * 1024L > totalMemory - 8000L || usableK * 1024L < totalMemory / 2L)
			{
				Utils.showAlert(display, fx.settingsOptions[101], advancedForm);
				return;
			}
			// The reserve is the bytes not granted. For example, 1500 K out of 2,048,000 gives
			// 2,048,000 - 1,536,000 = 512,000.
			memoryReserve = totalMemory - usableK * 1024L;
			lineSpacing = Utils.parseInt(lineSpacingField.getString());
			scrollbarWidth = width;
			browserTypeIndex = browserTypeChoice.getSelectedIndex();
			userAgentIndex = userAgentChoice.getSelectedIndex();
			taskbarHidden = taskbarHiddenChoice.isSelected(0);
			savePassword = savePasswordChoice.isSelected(0);
			// These mappings mirror refreshUi's, so that a preset survives a round trip through
			// the form.
			if(colorChoice.getSelectedIndex() == 1)
			{
				colorValue = 0xe6e6e6;
			} else
			if(colorChoice.getSelectedIndex() == 2)
			{
				colorValue = 0xdfffff;
			} else
			if(colorChoice.getSelectedIndex() == 3)
			{
				colorValue = 0xf8bcfe;
			} else
			if(colorChoice.getSelectedIndex() == 4)
			{
				colorValue = 0;
			} else
			{
				colorValue = 0xffffff;
			}
			String colorText;
			int color;
			// With the first entry chosen, a custom value from 0 to 0xffffff gives the colour, as
			// refreshUi shows one. A preset chosen, or an empty field, keeps the preset.
			if(colorChoice.getSelectedIndex() == 0 && (colorText = colorField.getString().trim()) != null && colorText.length() > 0 && (color = Utils.parseInt(colorText)) >= 0 && color <= 0xffffff)
			{
				colorValue = color;
			}
			// Goes back to the main form. The values stay pending until commands[0] writes them.
			display.setCurrent(this);
		}
	}

	/**
	 * Values come from three sources: the main widgets, the pending fields set by commands[7], and
	 * the advanced widgets that have no pending field. Every assignment comes before
	 * Settings.save.
	 */
	private void saveSettings()
	{
		int cachePages;
		// The page count must be 0 to 9. Otherwise nothing at all is written to Settings, and the
		// caller shows why.
		if((cachePages = Utils.parseInt(cachePagesField.getString().trim())) > 9 || cachePages < 0)
		{
			throw new IllegalArgumentException(fx.settingsOptions[102]);
		}
		Settings.cachePages = cachePages;
		Settings.fontSize = fontSizeChoice.getSelectedIndex();
		Settings.imageQuality = imageQualityChoice.getSelectedIndex();
		Settings.backgroundColor = colorValue;
		Settings.memoryReserve = memoryReserve;
		Settings.signatureEnabled = signatureEnabled;
		Settings.rotation = rotationIndex;
		Settings.hourOffset = hourOffset;
		Settings.signatureText = signatureText;
		Settings.trafficLimit = trafficLimit;
		Settings.smoothScroll = smoothScrollChoice.isSelected(0);
		Settings.skin = skinIndex;
		Settings.lineSpacing = lineSpacing;
		Settings.browserType = browserTypeIndex;
		Settings.uaType = userAgentIndex;
		Settings.scrollbarWidth = scrollbarWidth;
		Settings.smallScreen = smallScreenChoice.isSelected(0);
		Settings.cookies = cookieChoice.isSelected(0);
		Settings.taskbarHidden = taskbarHidden;
		Settings.fullScreen = fullScreenChoice.isSelected(0);
		Settings.savePassword = savePassword;
		int partIndex = partSizeChoice.getSelectedIndex();
		// The selected index maps back through the same partSizes array used to build the list.
		Settings.partSize = partSizes[partIndex];
		Settings.javaScript = javaScriptChoice.isSelected(0);
		Settings.preload = preloadChoice.getSelectedIndex();
		Settings.compression = compressionChoice.isSelected(0);
		// The download type is stored as a short.
		Settings.downloadType = (short)downloadTypeChoice.getSelectedIndex();
		Settings.networkType = networkChoice.getSelectedIndex();
		Settings.dispatchServer = serverField.getString().trim();
		Settings.trafficOff = trafficChoice.isSelected(0);
		Settings.backlight = backlightChoice.isSelected(0);
		// The radiance is kept within the 1 to 100 its label names.
		Settings.backlightLevel = Math.max(1, Math.min(100, Utils.parseInt(radianceField.getString())));
		Settings.save();
	}

	private void showInfo(String text, String title)
	{
		// A new Form is made for each prompt, so its title tells commandAction which prompt is
		// showing. commands[5] goes back and commands[4] confirms.
		statusItem = new StringItem("", text);
		confirmForm = null;
		confirmForm = new Form(title);
		confirmForm.setCommandListener(this);
		confirmForm.append(statusItem);
		confirmForm.addCommand(commands[5]);
		confirmForm.addCommand(commands[4]);
		display.setCurrent(confirmForm);
	}

	private void restoreDefaults()
	{
		// Both commands are removed during the reset and only commands[5] is added back, so the
		// same prompt cannot confirm twice.
		confirmForm.removeCommand(commands[5]);
		confirmForm.removeCommand(commands[4]);
		Settings.resetDefaults();
		confirmForm.addCommand(commands[5]);
		Settings.applyDefaults();
		Settings.save();
		// taskbarHidden is updated before notifyChanged, while the original snapshots and the
		// full-screen widget still hold the old values. The comparison therefore sees the change,
		// and loadFromSettings then takes new snapshots.
		taskbarHidden = Settings.taskbarHidden;
		notifyChanged();
		// loadFromSettings, then refreshUi, redraws both forms from the defaults just saved.
		loadFromSettings();
		refreshUi();
		statusItem.setText(fx.settingsOptions[103]);
	}

	private void reorganizeStores()
	{
		// Only commands[5] is re-added, whether the reorganizing succeeds or throws, so the user can
		// always leave this screen.
		confirmForm.removeCommand(commands[5]);
		confirmForm.removeCommand(commands[4]);
		// This label is overwritten at once by the next one, inside the try block.
		statusItem.setLabel(fx.settingsOptions[104]);
		try
		{
			statusItem.setLabel(fx.settingsOptions[105]);
			Settings.reorganize();
			Settings.reload();
			statusItem.setText(fx.settingsOptions[106]);
			confirmForm.addCommand(commands[5]);
		}
		catch(Exception e)
		{
			statusItem.setText((new StringBuffer()).append(fx.settingsOptions[97]).append(e.getMessage()).toString());
			confirmForm.addCommand(commands[5]);
		}
	}

	// Passes whether both toggles still match the values loaded from the settings
	public final void notifyChanged()
	{
		// The taskbar state comes from the pending field and the full-screen state from the live
		// widget.
		boolean unchanged = taskbarHidden == originalTaskbarHidden && originalFullScreen == fullScreenChoice.isSelected(0);
		owner.controller.applySettings(unchanged);
	}

	/**
	 * Searches linearly for the stored size. For example, a partSize of 25 returns 3, and an
	 * unlisted 30 returns 0.
	 */
	private int findPartSizeIndex()
	{
		for(int i = 0; i < partSizes.length; i++)
		{
			if(Settings.partSize == partSizes[i])
			{
				return i;
			}
		}

		return 0;
	}

    public static void staticClinitSuperClone()
    {
        // Makes the same MultiME.classLoaded call as the static initializer, but on demand.
        MultiME.classLoaded("fv");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
