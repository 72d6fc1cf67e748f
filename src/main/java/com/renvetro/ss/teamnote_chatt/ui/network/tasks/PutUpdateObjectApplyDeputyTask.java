/*
 * Updates player details attached to a team member from an UpdateObjectApplyDeputyRequest, passing
 * its ten values positionally to putUpdateObjectApplyDeputy and getting back an untyped
 * List<Object>.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.ui.network.AppService;
import com.renvetro.ss.teamnote_chatt.ui.request.UpdateObjectApplyDeputyRequest;

import io.reactivex.Observable;

import java.util.List;

public class PutUpdateObjectApplyDeputyTask extends BaseCallbackTask<List<Object>> {

    private UpdateObjectApplyDeputyRequest mRequest;

    public PutUpdateObjectApplyDeputyTask(Context context, UpdateObjectApplyDeputyRequest request) {
        super(context);
        this.mRequest = request;
    }

    @Override
    protected Observable<List<Object>> processAction() {
        // Order here is team id, team member id, getLayerLastName, first name, the two alphabet
        // name forms, birthday, grade, gender, then applied user relationship; keep it aligned
        // with the service signature.
        return AppService.getInstance().createService(getContext()).putUpdateObjectApplyDeputy(mRequest.getTeamId(),
                mRequest.getTeamMemberId(),
                mRequest.getLayerLastName(),
                mRequest.getPlayerFirstName(),
                mRequest.getPlayerLastNameAlphabet(),
                mRequest.getPlayerFirstNameAlphabet(),
                mRequest.getPlayerBirthday(),
                mRequest.getPlayerGrade(),
                mRequest.getPlayerGender(),
                mRequest.getAppliedUserRelationship());
    }

}
