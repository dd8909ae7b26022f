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
 * Main preferences form. It owns a second settingsForm for advanced options and a confirmForm for
 * the reset and restore prompts. Values are copied to Settings only when commands[0] is used.
 */
public final class SettingsForm extends Form implements CommandListener
{
	/**
	 * Type 4 is Command.OK and 3 is Command.CANCEL. commandAction matches commands by reference,
	 * so the array positions are fixed.
	 */
	private final Command commands[] =
	{
		new Command(fx.settingsOptions[0], 4, 1),
		new Command(fx.settingsOptions[1], 3, 1),
		new Command(fx.settingsOptions[2], 4, 5),
		new Command(fx.settingsOptions[3], 4, 6),
		new Command(fx.settingsOptions[4], 4, 1),
		new Command(fx.settingsOptions[5], 3, 1),
		new Command(fx.settingsOptions[6], 4, 4),
		new Command(fx.settingsOptions[7], 4, 1),
		new Command(fx.settingsOptions[8], 3, 1)
	};
	private FakeDisplay display;
	/**
	 * Constraint 2 is TextField.NUMERIC, and the same applies to the other numeric fields.
	 */
	private TextField levelField = new TextField(fx.settingsOptions[9], null, 5, 2);
	private ChoiceGroup enableFlagChoice = new ChoiceGroup(fx.settingsOptions[10], Choice.MULTIPLE);
	private ChoiceGroup option2Choice = new ChoiceGroup(fx.settingsOptions[12], Choice.MULTIPLE);
	private ChoiceGroup modeChoice = new ChoiceGroup(fx.settingsOptions[13], Choice.EXCLUSIVE);
	private ChoiceGroup styleChoice = new ChoiceGroup(fx.settingsOptions[14], Choice.EXCLUSIVE);
	private ChoiceGroup cacheSizeChoice = new ChoiceGroup(fx.settingsOptions[15], Choice.EXCLUSIVE);
	private Form settingsForm = new Form(fx.settingsOptions[6]);
	private TextField retryField = new TextField(fx.settingsOptions[18], null, 2, 2);
	private ChoiceGroup optionFChoice = new ChoiceGroup(fx.settingsOptions[19], Choice.MULTIPLE);
	private TextField intervalField = new TextField(fx.settingsOptions[20], null, 3, 2);
	private int intervalValue = 300;
	private ChoiceGroup hourChoice = new ChoiceGroup(fx.settingsOptions[22], Choice.EXCLUSIVE);
	private int hourOffset = 0;
	private ChoiceGroup sortChoice = new ChoiceGroup(fx.settingsOptions[23], Choice.EXCLUSIVE);
	private int sortOrder = 0;
	private ChoiceGroup signatureEnabledGroup = new ChoiceGroup(fx.settingsOptions[24], Choice.MULTIPLE);
	/**
	 * 0x10000 is TextField.PASSWORD, so the signature is masked while typed.
	 */
	private TextField signatureField = new TextField(fx.settingsOptions[25], "", 10, 0x10000);
	private String signatureText;
	private boolean signatureEnabled;
	private ChoiceGroup autoRefreshChoice = new ChoiceGroup(fx.settingsOptions[26], Choice.EXCLUSIVE);
	private int autoRefreshValue = 0;
	private boolean enabledFlag;
	private ChoiceGroup enabledChoice = new ChoiceGroup(fx.settingsOptions[27], Choice.MULTIPLE);
	private ChoiceGroup option3Choice = new ChoiceGroup(fx.settingsOptions[28], Choice.MULTIPLE);
	/** "Login password saving": the account box's Login stores the pair. */
	private boolean flagD = true;
	private ChoiceGroup flagDChoice = new ChoiceGroup(fx.settingsOptions[29], Choice.MULTIPLE);
	private boolean originalEnabled;
	private boolean originalOption3;
	private ChoiceGroup protocolChoice = new ChoiceGroup(fx.settingsOptions[34], Choice.EXCLUSIVE);
	private ChoiceGroup viewChoice = new ChoiceGroup(fx.settingsOptions[35], Choice.EXCLUSIVE);
	private ChoiceGroup optionEChoice = new ChoiceGroup(fx.settingsOptions[37], Choice.MULTIPLE);
	private ChoiceGroup colorChoice = new ChoiceGroup(fx.settingsOptions[38], Choice.EXCLUSIVE);
	private TextField colorField = new TextField(fx.settingsOptions[39], null, 8, 2);
	private TextField memoryReserveField = new TextField("", null, 8, 2);
	private TextField delayField = new TextField(fx.settingsOptions[40], null, 1, 2);
	private int delayValue;
	private long memoryReserve = 8000L;
	private long totalMemory;
	private int colorValue = 0xffffff;
	private int protocolIndex = 0;
	private int viewIndex = 0;
	private int retryCount;
	private int currentHour = 0;
	private StringItem statusItem;
	private Form confirmForm;
	public BrowserPage owner;
	private int cacheSizes[] = {
		0, 8, 15, 25, 50, 100, 200
	};
	private ChoiceGroup startChoice = new ChoiceGroup(fx.settingsOptions[41], Choice.EXCLUSIVE);
	private ChoiceGroup urlChoice = new ChoiceGroup(fx.settingsOptions[42], Choice.MULTIPLE);
	private ChoiceGroup typeChoice = new ChoiceGroup(fx.settingsOptions[43], Choice.EXCLUSIVE);
	private ChoiceGroup networkChoice = new ChoiceGroup(fx.settingsOptions[11], Choice.EXCLUSIVE);
	private TextField serverField = new TextField(fx.settingsOptions[17], "", 64, TextField.ANY);
	private ChoiceGroup trafficChoice = new ChoiceGroup(fx.settingsOptions[21], Choice.MULTIPLE);
	private ChoiceGroup backlightChoice = new ChoiceGroup(fx.settingsOptions[32], Choice.MULTIPLE);
	private TextField radianceField = new TextField(fx.settingsOptions[33], null, 3, 2);

	static
	{
		MultiME.classLoaded("fv");
	}

	public SettingsForm(FakeDisplay display, BrowserPage owner, boolean flag)
	{
		super(fx.settingsOptions[44]);
		this.display = display;
		this.owner = owner;
		addCommand(commands[0]);
		addCommand(commands[1]);
		setCommandListener(this);
		// Settings is loaded before the form is built, because loadFromSettings copies its static
		// fields.
		Settings.load();
		buildPreferences();
	}

	private void loadFromSettings()
	{
		signatureText = Settings.signatureText;
		signatureEnabled = Settings.signatureEnabled;
		sortOrder = Settings.rotation;
		hourOffset = Settings.hourOffset;
		autoRefreshValue = Settings.skin;
		memoryReserve = Settings.memoryReserve;
		retryCount = Settings.scrollbarWidth;
		colorValue = Settings.backgroundColor;
		protocolIndex = Settings.browserType;
		viewIndex = Settings.uaType;
		delayValue = Settings.lineSpacing;
		flagD = Settings.savePassword;
		originalOption3 = Settings.fullScreen;
		originalEnabled = Settings.taskbarHidden;
		intervalValue = Settings.trafficLimit;
		enabledFlag = Settings.taskbarHidden;
		levelField.setString(String.valueOf(Settings.cachePages));
		styleChoice.setSelectedIndex(Settings.fontSize, true);
		modeChoice.setSelectedIndex(Settings.imageQuality, true);
		int i = findCacheSizeIndex();
		cacheSizeChoice.setSelectedIndex(i, true);
		enableFlagChoice.setSelectedIndex(0, Settings.cookies);
		option2Choice.setSelectedIndex(0, Settings.javaScript);
		optionEChoice.setSelectedIndex(0, Settings.smallScreen);
		optionFChoice.setSelectedIndex(0, Settings.smoothScroll);
		option3Choice.setSelectedIndex(0, Settings.fullScreen);
		startChoice.setSelectedIndex(Settings.preload, true);
	}

	private void buildPreferences()
	{
		setCommandListener(this);
		addCommand(commands[0]);
		addCommand(commands[3]);
		addCommand(commands[2]);
		addCommand(commands[6]);
		append(levelField);
		styleChoice.append(fx.settingsOptions[48], null);
		styleChoice.append(fx.settingsOptions[49], null);
		styleChoice.append(fx.settingsOptions[50], null);
		append(styleChoice);
		modeChoice.append(fx.settingsOptions[51], null);
		modeChoice.append(fx.settingsOptions[52], null);
		modeChoice.append(fx.settingsOptions[53], null);
		modeChoice.append(fx.settingsOptions[54], null);
		modeChoice.append(fx.settingsOptions[55], null);
		append(modeChoice);
		for(int k = 0; k < cacheSizes.length; k++)
		{
			// Size 0 gets the text from settingsOptions[56]; other sizes are shown as, for
			// example, "25K".
			if(cacheSizes[k] == 0)
			{
				cacheSizeChoice.append(fx.settingsOptions[56], null);
			} else
			{
				cacheSizeChoice.append(new StringBuffer().append(cacheSizes[k]).append("K").toString(), null);
			}
		}

		append(cacheSizeChoice);
		enableFlagChoice.append(fx.settingsOptions[57], null);
		append(enableFlagChoice);
		option2Choice.append(fx.settingsOptions[58], null);
		append(option2Choice);
		optionEChoice.append("ON", null);
		append(optionEChoice);
		optionFChoice.append("ON", null);
		append(optionFChoice);
		option3Choice.append("ON", null);
		append(option3Choice);
		startChoice.append(fx.settingsOptions[64], null);
		startChoice.append(fx.settingsOptions[65], null);
		startChoice.append(fx.settingsOptions[66], null);
		append(startChoice);
		// This must run after every choice is filled, because setSelectedIndex needs the items to
		// exist.
		loadFromSettings();
		buildAdvancedForm();
	}

	private void refreshUi()
	{
		enabledChoice.setSelectedIndex(0, enabledFlag);
		protocolChoice.setSelectedIndex(protocolIndex, true);
		// The view index comes from stored settings and may be out of range for the four entries,
		// so it falls back to 0.
		if(viewIndex >= viewChoice.size() || viewIndex < 0)
		{
			viewIndex = 0;
		}

		viewChoice.setSelectedIndex(viewIndex, true);
		autoRefreshChoice.setSelectedIndex(autoRefreshValue, true);
		sortChoice.setSelectedIndex(sortOrder, true);
		delayField.setString((new StringBuffer()).append(delayValue).append("").toString());
		// These constants must match the index mapping in commandAction. Index 0 is white, and any
		// other value selects 0 and shows the number in colorField.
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
		currentHour = calendar.get(11);
		// Offsets from -23 to 23, as a save makes them, are added back round the clock: at 22 an
		// offset of 3 shows 1, and at 2 an offset of -4 shows 22.
		if(hourOffset > -24 && hourOffset < 24)
		{
			currentHour = (currentHour + hourOffset + 24) % 24;
		}
		int j = calendar.get(12);
		hourChoice.deleteAll();
		for(int k = 0; k < 24; k++)
		{
			hourChoice.append((new StringBuffer()).append(k).append(":").append(j).toString(), null);
		}

		// An hour outside 0 to 23 falls back to the real hour, since the list holds only indices 0
		// to 23.
		if(currentHour < 0 || currentHour >= 24)
		{
			currentHour = calendar.get(11);
		}
		hourChoice.setSelectedIndex(currentHour, true);
		// Values loaded from Settings outside -99 to 99 are replaced by 2 before being shown.
		if(retryCount > 99 || retryCount < -99)
		{
			retryCount = 2;
		}
		retryField.setString(String.valueOf(retryCount));
		// Interval values outside -999 to 999 are replaced by the default 300.
		if(intervalValue > 999 || intervalValue < -999)
		{
			intervalValue = 300;
		}
		intervalField.setString(Utils.withPrefix("", String.valueOf(intervalValue)));
		totalMemory = Runtime.getRuntime().totalMemory();
		// The label shows the suggested range in K. With totalMemory 2,048,000 it reads 1000 -
		// 1992K.
		memoryReserveField.setLabel(Utils.formatLabel(fx.settingsOptions[68], String.valueOf(totalMemory / 2048L), "-", String.valueOf((totalMemory - 8000L) / 1024L), "K)"));
		// This is the inverse of the conversion in commandAction. With totalMemory 2,048,000 and
		// reserve 512,000 the field shows 1500.
		memoryReserveField.setString(String.valueOf((totalMemory - memoryReserve) / 1024L));
		signatureEnabledGroup.setSelectedIndex(0, signatureEnabled);
		signatureField.setString(signatureText);
		urlChoice.setSelectedIndex(0, Settings.compression);
		typeChoice.setSelectedIndex(Settings.downloadType, true);
		networkChoice.setSelectedIndex(Settings.networkType, true);
		serverField.setString(Settings.dispatchServer);
		trafficChoice.setSelectedIndex(0, Settings.trafficOff);
		backlightChoice.setSelectedIndex(0, Settings.backlight);
		radianceField.setString(String.valueOf(Settings.backlightLevel));
		flagDChoice.setSelectedIndex(0, flagD);
	}

	private void buildAdvancedForm()
	{
		settingsForm.addCommand(commands[8]);
		settingsForm.addCommand(commands[7]);
		settingsForm.setCommandListener(this);
		enabledChoice.append("ON", null);
		settingsForm.append(enabledChoice);
		protocolChoice.append("Web", null);
		protocolChoice.append("Wap", null);
		settingsForm.append(protocolChoice);
		typeChoice.append(fx.settingsOptions[70], null);
		typeChoice.append(fx.settingsOptions[71], null);
		typeChoice.append(fx.settingsOptions[47], null);
		settingsForm.append(typeChoice);
		viewChoice.append(fx.settingsOptions[72], null);
		viewChoice.append(fx.settingsOptions[73], null);
		viewChoice.append(fx.settingsOptions[74], null);
		viewChoice.append(fx.settingsOptions[75], null);
		settingsForm.append(viewChoice);
		autoRefreshChoice.append(fx.settingsOptions[77], null);
		autoRefreshChoice.append(fx.settingsOptions[78], null);
		autoRefreshChoice.append(fx.settingsOptions[79], null);
		autoRefreshChoice.append(fx.settingsOptions[80], null);
		autoRefreshChoice.append(fx.settingsOptions[81], null);
		autoRefreshChoice.append(fx.settingsOptions[82], null);
		settingsForm.append(autoRefreshChoice);
		sortChoice.append(fx.settingsOptions[83], null);
		sortChoice.append(fx.settingsOptions[84], null);
		settingsForm.append(sortChoice);
		settingsForm.append(delayField);
		colorChoice.append(fx.settingsOptions[85], null);
		colorChoice.append(fx.settingsOptions[86], null);
		colorChoice.append(fx.settingsOptions[87], null);
		colorChoice.append(fx.settingsOptions[88], null);
		colorChoice.append(fx.settingsOptions[89], null);
		settingsForm.append(colorChoice);
		settingsForm.append(colorField);
		settingsForm.append(hourChoice);
		settingsForm.append(retryField);
		settingsForm.append(intervalField);
		settingsForm.append(memoryReserveField);
		signatureEnabledGroup.append(fx.settingsOptions[90], null);
		settingsForm.append(signatureEnabledGroup);
		settingsForm.append(signatureField);
		urlChoice.append(fx.settingsOptions[42], null);
		settingsForm.append(urlChoice);
		networkChoice.append(fx.settingsOptions[45], null);
		networkChoice.append(fx.settingsOptions[46], null);
		settingsForm.append(networkChoice);
		settingsForm.append(serverField);
		trafficChoice.append(fx.settingsOptions[57], null);
		settingsForm.append(trafficChoice);
		backlightChoice.append(fx.settingsOptions[67], null);
		settingsForm.append(backlightChoice);
		settingsForm.append(radianceField);
		flagDChoice.append(fx.settingsOptions[62], null);
		settingsForm.append(flagDChoice);
		// This runs only after all advanced choices are appended, for the same reason.
		refreshUi();
	}

	/**
	 * Commands come from three screens: this form, settingsForm and confirmForm.
	 */
	public final void commandAction(Command arg0, Displayable displayable)
	{
		// MultiME may consume the command first, and then nothing below runs.
		if(MultiME.previewCommandAction(this, arg0, displayable))
		{
			return;
		}
		if(arg0 == commands[1])
		{
			// When the owner is showing a start page, it is reloaded before being shown again.
			if(owner.page.url != null && owner.page.url.startsWith("startpage:"))
			{
				owner.showStartPage(true);
			}
			display.setCurrent(owner);
		} else
		if(arg0 == commands[2])
		{
			showInfo(fx.settingsOptions[92], fx.settingsOptions[2]);
		} else
		if(arg0 == commands[5])
		{
			display.setCurrent(this);
		} else
		if(arg0 == commands[3])
		{
			showInfo(fx.settingsOptions[94], fx.settingsOptions[95]);
		} else
		if(arg0 == commands[0])
		{
			try
			{
				// Errors thrown while saving are shown on this form instead of returning to the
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
		if(arg0 == commands[4])
		{
			// The title tells the two confirmations apart. settingsOptions[95] is set only by the
			// commands[3] path, which resets to defaults; the commands[2] path restores the
			// backup. commands[4] exists only on confirmForm, so confirmForm is non-null here.
			if(confirmForm.getTitle().equals(fx.settingsOptions[95]))
			{
				restoreDefaults();
			} else
			{
				restoreFromBackup();
			}
		} else
		if(arg0 == commands[6])
		{
			display.setCurrent(settingsForm);
		} else
		if(arg0 == commands[8])
		{
			display.setCurrent(this);
		} else
		if(arg0 == commands[7])
		{
			// The retry count is capped at owner.maxRetries. The whole save is rejected before any
			// field is changed.
			int i = Utils.parseInt(retryField.getString().trim());
			if(i > owner.maxRetries)
			{
				Utils.showAlert(display, fx.settingsOptions[99], settingsForm);
				return;
			}
			boolean flag = signatureEnabledGroup.isSelected(0);
			// An enabled signature must be non-empty after trimming. Disabling it clears the
			// stored text.
			if(flag)
			{
				String s;
				if((s = signatureField.getString().trim()).length() == 0)
				{
					Utils.showAlert(display, fx.settingsOptions[100], settingsForm);
					return;
				}
				signatureText = s;
			} else
			{
				signatureText = "";
			}
			signatureEnabled = flag;
			currentHour = Calendar.getInstance().get(11);
			if(hourChoice.getSelectedIndex() >= 0)
			{
				// The offset is relative to the hour at save time and may be negative. If it is
				// now 14 and 17 is picked, the offset is 3; if 10 is picked, it is -4.
				hourOffset = hourChoice.getSelectedIndex() - currentHour;
			} else
			{
				hourOffset = 0;
			}
			intervalValue = Utils.parseInt(intervalField.getString());
			sortOrder = sortChoice.getSelectedIndex();
			autoRefreshValue = autoRefreshChoice.getSelectedIndex();
			long l;
			// Accepted values, in K, run from totalMemory/2 up to totalMemory - 8000 bytes, the range
			// the label shows. With totalMemory 2,048,000 that is 1000 to 1992 K, and anything
			// outside that leaves the form open.
			if((l = Utils.parseInt(memoryReserveField.getString().trim())) * 1024L > totalMemory - 8000L || l * 1024L < totalMemory / 2L)
			{
				Utils.showAlert(display, fx.settingsOptions[101], settingsForm);
				return;
			}
			// The form shows memory in K, but the reserve is stored in bytes. With totalMemory
			// 2,048,000 and 1500 entered, memoryReserve = 2,048,000 - 1,536,000 = 512,000.
			memoryReserve = totalMemory - l * 1024L;
			delayValue = Utils.parseInt(delayField.getString());
			retryCount = i;
			protocolIndex = protocolChoice.getSelectedIndex();
			viewIndex = viewChoice.getSelectedIndex();
			enabledFlag = enabledChoice.isSelected(0);
			flagD = flagDChoice.isSelected(0);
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
			String s1;
			int j;
			// With the first entry chosen, a custom value from 0 to 0xffffff gives the colour, as
			// refreshUi shows one. A preset chosen, or an empty field, keeps the preset.
			if(colorChoice.getSelectedIndex() == 0 && (s1 = colorField.getString().trim()) != null && s1.length() > 0 && (j = Utils.parseInt(s1)) >= 0 && j <= 0xffffff)
			{
				colorValue = j;
			}
			display.setCurrent(this);
		}
	}

	private void saveSettings()
	{
		int i;
		// The level must be 0 to 9. Otherwise nothing at all is written to Settings, and the
		// caller shows why.
		if((i = Utils.parseInt(levelField.getString().trim())) > 9 || i < 0)
		{
			throw new IllegalArgumentException(fx.settingsOptions[102]);
		}
		Settings.cachePages = i;
		Settings.fontSize = styleChoice.getSelectedIndex();
		Settings.imageQuality = modeChoice.getSelectedIndex();
		Settings.backgroundColor = colorValue;
		Settings.memoryReserve = memoryReserve;
		Settings.signatureEnabled = signatureEnabled;
		Settings.rotation = sortOrder;
		Settings.hourOffset = hourOffset;
		Settings.signatureText = signatureText;
		Settings.trafficLimit = intervalValue;
		Settings.smoothScroll = optionFChoice.isSelected(0);
		Settings.skin = autoRefreshValue;
		Settings.lineSpacing = delayValue;
		Settings.browserType = protocolIndex;
		Settings.uaType = viewIndex;
		Settings.scrollbarWidth = retryCount;
		Settings.smallScreen = optionEChoice.isSelected(0);
		Settings.cookies = enableFlagChoice.isSelected(0);
		Settings.taskbarHidden = enabledFlag;
		Settings.fullScreen = option3Choice.isSelected(0);
		Settings.savePassword = flagD;
		int j = cacheSizeChoice.getSelectedIndex();
		// The selected index maps back through the same cacheSizes array used to build the list.
		Settings.partSize = cacheSizes[j];
		Settings.javaScript = option2Choice.isSelected(0);
		Settings.preload = startChoice.getSelectedIndex();
		Settings.compression = urlChoice.isSelected(0);
		Settings.downloadType = (short)typeChoice.getSelectedIndex();
		Settings.networkType = networkChoice.getSelectedIndex();
		Settings.dispatchServer = serverField.getString().trim();
		Settings.trafficOff = trafficChoice.isSelected(0);
		Settings.backlight = backlightChoice.isSelected(0);
		// The radiance is kept within the 1 to 100 its label names.
		Settings.backlightLevel = Math.max(1, Math.min(100, Utils.parseInt(radianceField.getString())));
		Settings.save();
	}

	/**
	 * A new confirmForm is built each time, and its title selects the action run by commands[4].
	 */
	private void showInfo(String text, String title)
	{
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
		// Both commands are removed first, and only commands[5] is put back, so the confirmed
		// action cannot be run twice from the same screen.
		confirmForm.removeCommand(commands[5]);
		confirmForm.removeCommand(commands[4]);
		// The reset is followed by save, so the defaults persist. The fields are then reloaded
		// into the UI.
		Settings.resetDefaults();
		confirmForm.addCommand(commands[5]);
		Settings.applyDefaults();
		Settings.save();
		enabledFlag = Settings.taskbarHidden;
		notifyChanged();
		loadFromSettings();
		refreshUi();
		statusItem.setText(fx.settingsOptions[103]);
	}

	private void restoreFromBackup()
	{
		// Only commands[5] is re-added, whether the restore succeeds or throws, so the user can
		// always leave this screen.
		confirmForm.removeCommand(commands[5]);
		confirmForm.removeCommand(commands[4]);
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
		boolean flag = enabledFlag == originalEnabled && originalOption3 == option3Choice.isSelected(0);
		owner.controller.setDirty(flag);
	}

	/**
	 * An unknown stored size falls back to index 0, the entry for size 0.
	 */
	private int findCacheSizeIndex()
	{
		for(int i = 0; i < cacheSizes.length; i++)
		{
			if(Settings.partSize == cacheSizes[i])
			{
				return i;
			}
		}

		return 0;
	}

    /**
     * This repeats the static initializer's registration with MultiME.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("fv");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
