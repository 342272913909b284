/*
 * The logged-in account.
 */
package com.evdedex.meeting.agroameetinglibrary;

public interface IAccountService {
    String getAccountName();
}
