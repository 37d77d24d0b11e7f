package com.cisco.demo.nvmadmin;

/**
 * This interface is an abstraction that decouples the UI from the NVM Admin logic.
 * Since there are a number of asynchronous operations
 * happening at the same time as a result of the user providing an action, or a change to the
 * domain keeping this interface in sync is how synchronization is handled with the UI thread.
 */
public interface INVMAdmin {
  /**
   * Interface listener that lets a class know about asynchronous events as the domain model changes
   * e.g. a profile was registered.  This interface allows the caller to be
   * notified when these events are known.
   */
  public interface Callback {
    /**
     * An NVM profile has been registered and successfully accepted.
     */
    void onNVMProfileRegistered();

    /**
     * An NVM profile has been successfully imported.
     */
    void onNVMProfileImported();

    /**
     * The container has been created successfully.
     */
    void onContainerCreated();
  }

  /**
   * Displays the message passed in to the administrator.
   */
  void show(String message);

  /**
   * Request that NVMAdmin enables/disables the NVM NPA profile. Completion
   * is asynchronous.
   * @param enable true if profile should be enabled, false otherwise
   */
  void enableNVM(boolean enable);

  /**
   * Registers the callback to be notified of asynchronous events as the
   * domain model changes.
   * @param cb the callback to be invoked.
   */
  void registerCallback(Callback cb);

  /**
   *
    * @param cb unregisters the callback from receiving any future notifications.
   */
  void unregisterCallback(Callback cb);

  /**
   *
   * @param checkActive if true, then the profile must also be active, otherwise just registered
    * @return true if an NPA profile is registered.
   */
  boolean isNPAProfileRegistered(boolean checkActive);

  /**
   * @return true if an NPA profile has been imported successfully, false otherwise.
   */
  boolean hasNVMProfile();

  /**
   * @return true if there is a provisioned container, false otherwise.
   */
  boolean hasContainer();

  /**
   * Creates a container profile. Completion is asynchronous.
   */
  void createContainer();

  /**
   * Removes a container. Completion is asynchronous.
   */
  void removeContainer();

  /**
   * Requests installing an application into the container.
   */
  void requestInstallContainerApp();

  /**
   * Requests removing an application from the container.
   */
  void requestRemoveContainerApp();
}
