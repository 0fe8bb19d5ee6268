-- The database and user that MessageResources.properties names, and a small table and
-- procedure for the tests and the example. Run as the server's root: mariadb < sql/setup.sql
CREATE DATABASE IF NOT EXISTS quaromex;
CREATE USER IF NOT EXISTS 'quaromex'@'localhost' IDENTIFIED BY 'quaromex';
GRANT ALL ON quaromex.* TO 'quaromex'@'localhost';
-- Connector/J 5.1 reads procedure parameter types from mysql.proc for execSP
GRANT SELECT ON mysql.proc TO 'quaromex'@'localhost';
USE quaromex;
CREATE TABLE IF NOT EXISTS items (id INT PRIMARY KEY, name VARCHAR(64));
INSERT IGNORE INTO items VALUES (1, 'apple'), (2, 'pear');
CREATE OR REPLACE PROCEDURE item_name(IN item_id INT) SELECT name FROM items WHERE id = item_id;
