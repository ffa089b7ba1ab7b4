package com.tallano.location.toolkit.model;

import com.tallano.location.toolkit.control.Controller;
import com.tallano.location.toolkit.utils.LogUtil;

/**
 * The type Screen model.
 */
public class ScreenModel {
	/**
	 * The Controller.
	 */
	public Controller controller;
	/**
	 * The Delay.
	 */
	public int delay;

	/**
	 * Is controller need to continue after screen action
	 */
	public boolean isControllerNeedToContinueAfterScreenOn = false;

	/**
	 * The Interval.
	 */
	public int interval = 0;

	/**
	 * Instantiates a new Screen model.
	 */
	public ScreenModel() {
	}


	/**
	 * The hash and equals both come from the controller's class name, so two models with
	 * different controller instances of the same class are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		if (controller != null) {
			return controller.getClass().getSimpleName().hashCode();
		} else {
			return 0;
		}
	}

	@Override
	public boolean equals(Object another) {
		// Another type, or another model with a null controller, is not equal.
		if (controller == null || !(another instanceof ScreenModel) || ((ScreenModel) another).controller == null) {
			return false;
		}
		String className = controller.getClass().getSimpleName();
		String otherClassName = ((ScreenModel) another).controller.getClass().getSimpleName();
		LogUtil.e("CONTROL_SERVICE", "[screen]s1:" + className + "  s2:" + otherClassName);
		if (className.equals(otherClassName)) {
			return true;
		}
		return false;
	}

}
