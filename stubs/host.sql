-- The stand-in's own tables (not the application's schema).
CREATE TABLE host_user (id BIGINT PRIMARY KEY, name VARCHAR(100), allorgperm BOOLEAN DEFAULT FALSE);
CREATE TABLE host_userorg (userid BIGINT, orgid BIGINT);    -- each user's permitted orgs
