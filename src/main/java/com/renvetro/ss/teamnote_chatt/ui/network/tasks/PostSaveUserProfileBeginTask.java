/*
 * Saves profile fields from a SaveProfileRequest, choosing between two service calls by the
 * hasBirthday flag; both send the literal "put" as their third argument along with the request's
 * user, password, version, name, name parts, grade and gender.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.SaveProfileRequest;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileBeginResponse;

import io.reactivex.Observable;

public class PostSaveUserProfileBeginTask extends BaseCallbackTask<ProfileBeginResponse> {

    private SaveProfileRequest mRequest;
    /**
     * Decides whether the birthday is sent at all; when false, the request's birthday is never
     * read.
     */
    private boolean mHasBirthday;

    public PostSaveUserProfileBeginTask(Context context, SaveProfileRequest request, boolean hasBirthday) {
        super(context);
        this.mRequest = request;
        this.mHasBirthday = hasBirthday;
    }

    @Override
    protected Observable<ProfileBeginResponse> processAction() {
        // Example: with hasBirthday true the call gets eleven arguments, getBirthday sitting
        // between first name and grade; with false, postUpdateUserProfileBegin gets the same list
        // minus the birthday, ten in all.
        if (mHasBirthday) {
            return AppService.getInstance().createService(getContext()).postUpdateUserProfileBeginBirthday(mRequest.getUser(), mRequest.getPassword(), "put",
                    mRequest.getmVersion(), mRequest.getName(),
                    mRequest.getLastNameJP(),
                    mRequest.getLastName(),
                    mRequest.getFirstName(),
                    mRequest.getBirthday(),
                    mRequest.getGrade(),
                    mRequest.getGender());
        } else {
            return AppService.getInstance().createService(getContext()).postUpdateUserProfileBegin(mRequest.getUser(), mRequest.getPassword(), "put",
                    mRequest.getmVersion(), mRequest.getName(),
                    mRequest.getLastNameJP(),
                    mRequest.getLastName(),
                    mRequest.getFirstName(),
                    mRequest.getGrade(),
                    mRequest.getGender());
        }
    }
}
