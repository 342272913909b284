/*
 * The logged-in account: its name is the user id the login was made with.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.IAccountService;

import config.AppConfig;

public final class AccountServiceImpl implements IAccountService {
    @Override
    public String getAccountName() {
        return AppConfig.getInstance().userId;
    }
}
