package com.tencent.wx.gamelive.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.tencent.wx.gamelive.awesome.db.GameRecordDbDao;
import com.tencent.wx.gamelive.awesome.db.GameRecordInfo;
import com.tencent.wx.gamelive.awesome.db.GameVideoInfoModel;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameRecordDbDaoTest {
    private static GameRecordInfo round(String id, int status, long size) {
        GameRecordInfo info = new GameRecordInfo();
        info.setRoundId(id);
        info.setPathDir("/rounds/" + id);
        info.setFlowStatus(status);
        info.setStartRecordTimeMs(1000L);
        info.setAllVideoSize(size);
        GameVideoInfoModel video = new GameVideoInfoModel();
        video.setLocalFilePath("/rounds/" + id + "/clip.mp4");
        info.setGameVideoInfoList(Collections.singletonList(video));
        return info;
    }

    @Test
    public void roundsGoThroughTheRecordTable() {
        GameRecordDbDao dao = GameRecordDbDao.getInstance(RuntimeEnvironment.getApplication());
        dao.insertOrUpdate(round("R1", 2, 300));
        dao.insertOrUpdate(round("R2", 4, 700));
        dao.updateStatusAndScore("R1", 4, 55);

        GameRecordInfo r1 = dao.selectByRoundId("R1");
        assertEquals(55, r1.getScore());
        assertEquals("/rounds/R1/clip.mp4", r1.getGameVideoInfoList().get(0).getLocalFilePath());
        assertEquals(2, dao.queryByStatus(4).size());
        assertEquals(1000, dao.queryTotalSizeBytes());

        dao.deleteByRoundId("R2");
        assertNull(dao.selectByRoundId("R2"));
        assertEquals(1, dao.queryAll().size());
    }
}
