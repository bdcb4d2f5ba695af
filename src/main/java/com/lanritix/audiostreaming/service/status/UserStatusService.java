/*
 * Holds one shared UserStatus for the process, created on the first getInstance call.
 */
package com.lanritix.audiostreaming.service.status;

import com.lanritix.audiostreaming.service.status.dto.CurrentScreenParamsDTO;

public class UserStatusService  {
  private static UserStatusService uInstance = null;

  public static UserStatusService getInstance() {
    if (uInstance == null) {
      uInstance = new UserStatusService();
    }
    return uInstance;
  }

  private UserStatus status = new UserStatus();

  public UserStatus getStatus() {
    return status;
  }

  public void setStatus(UserStatus status) {
    this.status = status;
  }

  /**
   * Changes the object currently held, so a later setStatus replaces it along with this screen.
   */
  public void setCurrentScreen(CurrentScreenParamsDTO currentScreenParamsDTO) {
    status.setCurrentScreen(currentScreenParamsDTO);
  }
}
